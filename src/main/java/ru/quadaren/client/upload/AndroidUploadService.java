/*
 * Starts one background multipart upload of a step's media file through the upload service library
 * and supplies the notification that upload shows. upload builds the request and passes
 * getNotificationConfig to the library as a factory. The library calls that factory with the
 * upload's id, which is what ties the cancel button to this particular upload. Progress and
 * results reach the rest of the app through the library's observer, not through this class.
 */
package ru.quadaren.client.upload;

import android.content.Context;
import android.graphics.Color;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.gotev.uploadservice.data.UploadNotificationAction;
import net.gotev.uploadservice.data.UploadNotificationConfig;
import net.gotev.uploadservice.data.UploadNotificationStatusConfig;
import net.gotev.uploadservice.extensions.ContextExtensionsKt;
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest;

import org.json.JSONException;

import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.remote.OfflineException;
import ru.quadaren.client.remote.RemoteException;
import ru.lornelix.client.R;

public class AndroidUploadService {
    private static final String TITLE = "Отправка файлов";
    private static final String TAG = "TI24_SERV_UPL";

    /**
     * Sends the file at filePath as form field "files", with the step number as text field
     * stepOrder, using the given bearer token. The call only queues the work and drops the
     * returned upload id, so callers learn the outcome only from the observer's broadcasts. Up to
     * five retries are allowed, and the local file is kept after a successful upload.
     */
    public static void upload(String filePath,
                              int stepOrder,
                              String accessToken
    ) throws IOException, JSONException, RemoteException, OfflineException {

        new MultipartUploadRequest(GlobalApplication.getAppContext(), "https://uploads.example/api/inner/car/v1/ti/media")
                .addFileToUpload(filePath, "files") //Adding file
                .addParameter("stepOrder", stepOrder + "") //Adding text parameter to the request
                .setBearerAuth(accessToken)
                // setting custom notification
                .setNotificationConfig((context, id) -> getNotificationConfig(id))

                .setMaxRetries(5)
                .setAutoDeleteFilesAfterSuccessfulUpload(false)
                .startUpload();
    }

    protected static UploadNotificationConfig getNotificationConfig(final String uploadId) {
        Context appContext = GlobalApplication.getAppContext();

        // completed, error and cancelled notifications carry no actions
        List<UploadNotificationAction> actions = new ArrayList<>(1);

        // The single foreground action cancels only this upload, because its intent is built from
        // the uploadId the library passes in.
        List<UploadNotificationAction> actionsForeground = new ArrayList<>(1);
        actionsForeground.add(new UploadNotificationAction(
                R.drawable.ti24_logo_64,
                "Отмена",
                ContextExtensionsKt.getCancelUploadIntent(GlobalApplication.getAppContext(), uploadId)
        ));

        // Stage configs follow in the order in progress, completed, error, cancelled. All share
        // the same title and icon, and only the error stage is tinted red.
        return new UploadNotificationConfig(
                GlobalApplication.CHANNEL,
                false,

                new UploadNotificationStatusConfig(
                        AndroidUploadService.TITLE,
                        appContext.getString(R.string.upload_progress),

                        R.drawable.ti24_logo_64,
                        Color.parseColor("#6D849E"),
                        null,
                        null,
                        actionsForeground,
                        true),

                new UploadNotificationStatusConfig(
                        AndroidUploadService.TITLE,
                        GlobalApplication.getAppContext().getString(R.string.upload_complete),
                        R.drawable.ti24_logo_64,
                        Color.parseColor("#6D849E"),
                        null, null,
                        actions, true, true),

                new UploadNotificationStatusConfig(
                        AndroidUploadService.TITLE,
                        "Ошибка",
                        R.drawable.ti24_logo_64,
                        Color.RED, null,
                        null,
                        actions, true, true),

                new UploadNotificationStatusConfig(
                        AndroidUploadService.TITLE,
                        "Отменен",
                        R.drawable.ti24_logo_64,
                        Color.parseColor("#6D849E"),
                        null, null,
                        actions, true, true)
        );
    }
}
