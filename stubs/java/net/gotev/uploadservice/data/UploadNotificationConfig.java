/*
 * Stand-in for the net.gotev uploadservice 4.x library, which no registry here serves: only the
 * members this app calls, doing a real multipart upload through the configured OkHttp client.
 */
package net.gotev.uploadservice.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/** The notification of an upload in its four states, and how to post one. */
public class UploadNotificationConfig {

    private final String notificationChannelId;
    private final boolean isRingToneEnabled;
    private final UploadNotificationStatusConfig progress;
    private final UploadNotificationStatusConfig success;
    private final UploadNotificationStatusConfig error;
    private final UploadNotificationStatusConfig cancelled;

    public UploadNotificationConfig(String notificationChannelId, boolean isRingToneEnabled,
                                    UploadNotificationStatusConfig progress, UploadNotificationStatusConfig success,
                                    UploadNotificationStatusConfig error, UploadNotificationStatusConfig cancelled) {
        this.notificationChannelId = notificationChannelId;
        this.isRingToneEnabled = isRingToneEnabled;
        this.progress = progress;
        this.success = success;
        this.error = error;
        this.cancelled = cancelled;
    }

    public UploadNotificationStatusConfig getProgress() {
        return progress;
    }

    public UploadNotificationStatusConfig getSuccess() {
        return success;
    }

    public UploadNotificationStatusConfig getError() {
        return error;
    }

    public UploadNotificationStatusConfig getCancelled() {
        return cancelled;
    }

    /** Posts (or, for an auto-clearing state, removes) the notification of one upload. */
    public void notify(Context context, int id, UploadNotificationStatusConfig status, int percent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (status.autoClear) {
            manager.cancel(id);
            return;
        }
        Notification.Builder builder = new Notification.Builder(context, notificationChannelId)
                .setContentTitle(status.title)
                .setContentText(status.message)
                .setSmallIcon(status.iconResourceID)
                .setColor(status.iconColorInt)
                .setLargeIcon(status.largeIcon)
                .setContentIntent(status.clickIntent)
                .setAutoCancel(status.clearOnAction)
                .setOngoing(status == progress)
                .setProgress(100, percent, false);
        if (status.actions != null) {
            for (UploadNotificationAction action : status.actions) {
                builder.addAction(new Notification.Action.Builder(null, action.title, action.actionIntent).build());
            }
        }
        manager.notify(id, builder.build());
    }
}
