/*
 * Stand-in for the net.gotev uploadservice 4.x library, which no registry here serves: only the
 * members this app calls, doing a real multipart upload through the configured OkHttp client.
 */
package net.gotev.uploadservice.protocols.multipart;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function2;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadServiceConfig;
import net.gotev.uploadservice.data.UploadFile;
import net.gotev.uploadservice.data.UploadInfo;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.network.ServerResponse;
import net.gotev.uploadservice.observer.request.GlobalRequestObserver;
import net.gotev.uploadservice.observer.request.RequestObserverDelegate;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * A multipart POST of files and parameters, run on a background thread with retries; progress and
 * the result go to the global observer's delegate on the main thread.
 */
public class MultipartUploadRequest {

    /**
     * This one thread runs every upload of the process in turn, so a second startUpload waits
     * until the first ends, unlike the library, which runs uploads in parallel on a pool.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Every file part is sent with this type, while the library by default detects each file's
     * type from its extension.
     */
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private final Context context;
    private final String serverUrl;
    private final List<String[]> files = new ArrayList<>();
    private final List<String[]> parameters = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private String bearer;
    private int maxRetries;
    private boolean autoDelete;
    private Function2<Context, String, UploadNotificationConfig> notificationConfig;
    private volatile boolean cancelled;
    private volatile Call call;
    private long uploaded;
    private long total;

    public MultipartUploadRequest(Context context, String serverUrl) {
        this.context = context;
        this.serverUrl = serverUrl;
    }

    public MultipartUploadRequest addFileToUpload(String path, String parameterName) throws IOException {
        if (!new File(path).exists()) throw new IOException("Файл не найден: " + path);
        files.add(new String[]{path, parameterName});
        return this;
    }

    public MultipartUploadRequest addParameter(String name, String value) {
        parameters.add(new String[]{name, value});
        return this;
    }

    public MultipartUploadRequest setBearerAuth(String token) {
        bearer = token;
        return this;
    }

    public MultipartUploadRequest setNotificationConfig(Function2<Context, String, UploadNotificationConfig> config) {
        notificationConfig = config;
        return this;
    }

    public MultipartUploadRequest setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
        return this;
    }

    public MultipartUploadRequest setAutoDeleteFilesAfterSuccessfulUpload(boolean autoDelete) {
        this.autoDelete = autoDelete;
        return this;
    }

    /** Starts the upload and returns its id. */
    public String startUpload() {
        String uploadId = UUID.randomUUID().toString();
        UploadService.register(uploadId, this);
        EXECUTOR.execute(() -> run(uploadId));
        return uploadId;
    }

    public void cancel() {
        cancelled = true;
        Call current = call;
        if (current != null) current.cancel();
    }

    private void run(String uploadId) {
        long start = System.currentTimeMillis();
        UploadNotificationConfig config = notificationConfig == null ? null : notificationConfig.invoke(context, uploadId);
        int notificationId = uploadId.hashCode();
        List<UploadFile> uploadFiles = new ArrayList<>();
        for (String[] file : files) uploadFiles.add(new UploadFile(file[0]));
        RequestObserverDelegate delegate = GlobalRequestObserver.getDelegate();
        int retries = 0;
        Throwable failure;
        while (true) {
            uploaded = 0;
            try {
                Response response = send(start, uploadId, uploadFiles, retries, delegate, config, notificationId);
                byte[] body = response.body() == null ? new byte[0] : response.body().bytes();
                response.close();
                UploadInfo info = new UploadInfo(uploadId, start, uploaded, total, retries, uploadFiles);
                if (response.isSuccessful()) {
                    if (autoDelete) for (String[] file : files) new File(file[0]).delete();
                    finish(delegate, config, notificationId, info, config == null ? null : config.getSuccess(),
                            d -> d.onSuccess(context, info, new ServerResponse(response.code(), body)));
                    return;
                }
                failure = new IOException("HTTP " + response.code() + ": " + new String(body));
                if (response.code() < 500) break;
            } catch (IOException e) {
                failure = e;
            }
            // A retry starts at once, without the growing wait the library's retry policy puts
            // between attempts.
            if (cancelled || retries >= maxRetries) break;
            retries++;
        }
        UploadInfo info = new UploadInfo(uploadId, start, uploaded, total, retries, uploadFiles);
        Throwable error = failure;
        // A cancelled upload ends in onError with a plain IOException, not the library's
        // UserCancelledUploadException.
        finish(delegate, config, notificationId, info,
                config == null ? null : cancelled ? config.getCancelled() : config.getError(),
                d -> d.onError(context, info, error));
    }

    private Response send(long start, String uploadId, List<UploadFile> uploadFiles, int retries,
                          RequestObserverDelegate delegate, UploadNotificationConfig config, int notificationId)
            throws IOException {
        if (cancelled) throw new IOException("Загрузка отменена");
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (String[] parameter : parameters) builder.addFormDataPart(parameter[0], parameter[1]);
        for (String[] file : files) {
            File f = new File(file[0]);
            builder.addFormDataPart(file[1], f.getName(), RequestBody.create(f, OCTET_STREAM));
        }
        MultipartBody body = builder.build();
        total = body.contentLength();
        RequestBody counting = new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink counted = Okio.buffer(new ForwardingSink(sink) {
                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        uploaded += byteCount;
                        UploadInfo info = new UploadInfo(uploadId, start, uploaded, total, retries, uploadFiles);
                        // A report and a notification update are posted for every chunk written,
                        // with no throttling as in the library.
                        main.post(() -> {
                            if (delegate != null) delegate.onProgress(context, info);
                            if (config != null) config.notify(context, notificationId, config.getProgress(), info.getProgressPercent());
                        });
                    }
                });
                body.writeTo(counted);
                counted.flush();
            }
        };
        Request.Builder request = new Request.Builder().url(serverUrl).post(counting);
        if (bearer != null) request.header("Authorization", "Bearer " + bearer);
        call = UploadServiceConfig.getHttpStack().getClient().newCall(request.build());
        return call.execute();
    }

    private interface Report {
        void to(RequestObserverDelegate delegate);
    }

    private void finish(RequestObserverDelegate delegate, UploadNotificationConfig config, int notificationId,
                        UploadInfo info, UploadNotificationStatusConfig status, Report report) {
        UploadService.unregister(info.getUploadId());
        main.post(() -> {
            if (config != null && status != null) config.notify(context, notificationId, status, info.getProgressPercent());
            if (delegate != null) {
                report.to(delegate);
                delegate.onCompleted(context, info);
            }
        });
    }
}
