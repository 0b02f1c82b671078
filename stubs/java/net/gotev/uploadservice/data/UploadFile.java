/*
 * Stand-in for the net.gotev uploadservice 4.x library, which no registry here serves: only the
 * members this app calls, doing a real multipart upload through the configured OkHttp client.
 */
package net.gotev.uploadservice.data;

/** One file of an upload. */
public class UploadFile {

    private final String path;

    public UploadFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
