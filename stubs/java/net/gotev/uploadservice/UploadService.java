/*
 * Stand-in for the net.gotev uploadservice 4.x library, which no registry here serves: only the
 * members this app calls, doing a real multipart upload through the configured OkHttp client.
 */
package net.gotev.uploadservice;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

/** The running uploads, by id, so they can be stopped. */
public final class UploadService {

    private static final Map<String, MultipartUploadRequest> RUNNING = new ConcurrentHashMap<>();

    private UploadService() {
    }

    public static void register(String uploadId, MultipartUploadRequest request) {
        RUNNING.put(uploadId, request);
    }

    public static void unregister(String uploadId) {
        RUNNING.remove(uploadId);
    }

    public static void stopUpload(String uploadId) {
        MultipartUploadRequest request = uploadId == null ? null : RUNNING.get(uploadId);
        if (request != null) request.cancel();
    }

    public static void stopAllUploads() {
        for (MultipartUploadRequest request : RUNNING.values()) request.cancel();
    }
}
