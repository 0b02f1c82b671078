/*
 * Stand-in for the net.gotev uploadservice 4.x library, which no registry here serves: only the
 * members this app calls, doing a real multipart upload through the configured OkHttp client.
 */
package net.gotev.uploadservice.data;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import java.util.List;

/** How the notification looks in one state of an upload. */
public class UploadNotificationStatusConfig {

    final String title;
    final String message;
    final int iconResourceID;
    final int iconColorInt;
    final Bitmap largeIcon;
    final PendingIntent clickIntent;
    final List<UploadNotificationAction> actions;
    final boolean clearOnAction;
    final boolean autoClear;

    public UploadNotificationStatusConfig(String title, String message, int iconResourceID, int iconColorInt,
                                          Bitmap largeIcon, PendingIntent clickIntent,
                                          List<UploadNotificationAction> actions, boolean clearOnAction) {
        this(title, message, iconResourceID, iconColorInt, largeIcon, clickIntent, actions, clearOnAction, false);
    }

    public UploadNotificationStatusConfig(String title, String message, int iconResourceID, int iconColorInt,
                                          Bitmap largeIcon, PendingIntent clickIntent,
                                          List<UploadNotificationAction> actions, boolean clearOnAction,
                                          boolean autoClear) {
        this.title = title;
        this.message = message;
        this.iconResourceID = iconResourceID;
        this.iconColorInt = iconColorInt;
        this.largeIcon = largeIcon;
        this.clickIntent = clickIntent;
        this.actions = actions;
        this.clearOnAction = clearOnAction;
        this.autoClear = autoClear;
    }
}
