/*
 * Stand-in for the net.gotev uploadservice 4.x library, which no registry here serves: only the
 * members this app calls, doing a real multipart upload through the configured OkHttp client.
 */
package net.gotev.uploadservice.data;

import android.app.PendingIntent;

/** A button of an upload notification. */
public class UploadNotificationAction {

    final int icon;
    final CharSequence title;
    final PendingIntent actionIntent;

    public UploadNotificationAction(int icon, CharSequence title, PendingIntent actionIntent) {
        this.icon = icon;
        this.title = title;
        this.actionIntent = actionIntent;
    }
}
