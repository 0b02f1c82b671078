/*
 * Uploads the file of one inspection step and reports the outcome to a DoneHandler. run resolves
 * nothing itself: sendFile checks the thread's interrupt state around javaUpload, which sends the
 * file through JavaRemoteService. The running flag carries an interrupt seen inside javaUpload
 * back to sendFile. A second path, upload, queues a multipart request with the gotev upload
 * service, and getNotificationConfig supplies the notifications that service shows.
 */
package ru.quadaren.client.remote.fastupload;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.UUID;

import net.gotev.uploadservice.data.UploadNotificationAction;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.extensions.ContextExtensionsKt;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import org.json.JSONException;

import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.R;
import ru.quadaren.client.remote.OfflineException;
import ru.quadaren.client.remote.RemoteException;
import ru.quadaren.client.remote.java.JavaRemoteService;
import ru.quadaren.client.storage.StepScheme;
import ru.quadaren.client.view.FinalActivity;

public class FileRunnable implements Runnable {

    private static final String TAG = "TI24_FILE_RUNNUBLE";
    private static final String TITLE = "Отправка файлов";

    private final StepScheme step;
    private final File file;
    private final DoneHandler doneHandler;
    private boolean running = false;

    public FileRunnable(StepScheme step, DoneHandler doneHandler) {
        Log.d(TAG, "***");
        this.step = step;
        final File externalFilesDir = GlobalApplication.getAppContext().getExternalFilesDir("steps");
        // The path is fixed at construction: the step's file name inside the app's external
        // "steps" directory.
        this.file = new File(externalFilesDir, step.getFileName());
        this.doneHandler = doneHandler;
    }

    @Override
    public void run() {
        Log.d(TAG, ">>> run: " + step);
        running = true;
        sendFile(file);
    }

    /**
     * Thread.interrupted() clears the flag, so each check consumes the interrupt. An interrupt
     * before or inside javaUpload returns without calling doneHandler, so the step gets no status.
     * Success reports STATUS_COMPLETE. Any exception is recorded in Crashlytics and reported as
     * STATUS_ERROR. The check after done only logs.
     */
    private void sendFile(File file) {
        try {
            if (Thread.interrupted()) {
                Log.d(TAG, "interrupted");
                running = false;
                return;
            }

            javaUpload(file);
            if (!running) {
                return;
            }

            doneHandler.done(step, DoneHandler.STATUS_COMPLETE);
            if (!Thread.interrupted()) {
                Log.d(TAG, "suscceed " + step);
            } else {
                Log.d(TAG, "interrupted");
                running = false;
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.w(TAG, "STATUS_ERROR ", e);
            doneHandler.done(step, DoneHandler.STATUS_ERROR);
        } finally {
            running = false;
        }
    }

    private void javaUpload(File file) throws IOException, RemoteException, JSONException, OfflineException {
        GlobalApplication.getSharedPreferences();
        JavaRemoteService service = JavaRemoteService.getInstance();

        if (Thread.interrupted()) {
            Log.d(TAG, "interrupted");
            running = false;
            return;
        }

        // The file is sent with the step's order; failures propagate as the declared exceptions to
        // sendFile.
        service.upload(file, step.getOrder());
    }

    /**
     * Queues a multipart request: the file under field "files", the step order as "stepOrder", at
     * most 2 retries, and the local file deleted after success. The upload runs in the library's
     * service and this method never calls doneHandler.
     */
    private void upload(File file) throws FileNotFoundException, MalformedURLException {
        UUID.randomUUID().toString();
        GlobalApplication.getSharedPreferences();
        String url = "https://api-test.example/api/inner/car/v1/ti/media";

        final MultipartUploadRequest multiPartUploadRequest = new MultipartUploadRequest(GlobalApplication.getAppContext(), url)
                .addFileToUpload(file.getAbsolutePath(), "files")
                .addParameter("stepOrder", step.getOrder() + "")
                .setNotificationConfig((context, uploadId) -> getNotificationConfig(uploadId))
                .setMaxRetries(2)
                .setAutoDeleteFilesAfterSuccessfulUpload(true);

        multiPartUploadRequest.startUpload();

        if (Thread.interrupted()) {
            Log.d(TAG, "interrupted");
            running = false;
        }
    }

    /**
     * The four status configs cover, in order, progress (blue, with a cancel action for this
     * uploadId), success (green), error (red) and cancelled (yellow). Each opens FinalActivity on
     * tap through one PendingIntent with request code 1.
     */
    protected UploadNotificationConfig getNotificationConfig(final String uploadId) {
        final PendingIntent clickIntent = PendingIntent.getActivity(
                GlobalApplication.getAppContext(), 1, new Intent(GlobalApplication.getAppContext(), FinalActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // Given to the final states so only the progress state shows the cancel button.
        final ArrayList<UploadNotificationAction> noActions = new ArrayList<>(1);

        final UploadNotificationAction uploadNotificationAction = new UploadNotificationAction(R.drawable.ic_baseline_cancel_24,
                TITLE,
                ContextExtensionsKt.getCancelUploadIntent(GlobalApplication.getAppContext(), uploadId));
        final ArrayList<UploadNotificationAction> actions = new ArrayList<>(1);
        actions.add(uploadNotificationAction);


        return new UploadNotificationConfig(
                GlobalApplication.CHANNEL,
                false,
                new UploadNotificationStatusConfig(
                        "Отправка файлов",
                        "Успешно",
                        R.drawable.ic_baseline_cloud_upload_24,
                        Color.BLUE,
                        null,
                        clickIntent,
                        actions,
                        true,
                        false),
                new UploadNotificationStatusConfig(
                        "Отправка файлов",
                        "Успешно",
                        R.drawable.ic_baseline_cloud_done_24,
                        Color.GREEN,
                        null,
                        clickIntent,
                        noActions,
                        true,
                        false),
                new UploadNotificationStatusConfig(
                        "Отправка файлов",
                        "Ошибка",
                        R.drawable.ic_baseline_error_24,
                        Color.RED,
                        null,
                        clickIntent,
                        noActions,
                        true,
                        false),
                new UploadNotificationStatusConfig(
                        "Отправка файлов",
                        "Отменен",
                        R.drawable.ic_baseline_cancel_24,
                        Color.YELLOW,
                        null,
                        clickIntent,
                        noActions,
                        true));
    }
}
