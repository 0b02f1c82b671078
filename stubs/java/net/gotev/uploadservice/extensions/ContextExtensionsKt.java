/*
 * Stand-in for the net.gotev uploadservice 4.x library, which no registry here serves: only the
 * members this app calls, doing a real multipart upload through the configured OkHttp client.
 */
package net.gotev.uploadservice.extensions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** The cancel intent of an upload, heard by the receiver UploadServiceConfig registers. */
public final class ContextExtensionsKt {

    public static final String ACTION_CANCEL = "net.gotev.uploadservice.action.cancel";
    public static final String EXTRA_UPLOAD_ID = "uploadId";

    private ContextExtensionsKt() {
    }

    public static PendingIntent getCancelUploadIntent(Context context, String uploadId) {
        Intent intent = new Intent(ACTION_CANCEL).setPackage(context.getPackageName())
                .putExtra(EXTRA_UPLOAD_ID, uploadId);
        return PendingIntent.getBroadcast(context, uploadId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
