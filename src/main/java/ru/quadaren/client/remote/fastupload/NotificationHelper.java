/*
 * Builds a notification showing how many files were sent; tapping it opens FinalActivity with the
 * count under PARAM_COUNT.
 */
package ru.quadaren.client.remote.fastupload;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ru.quadaren.client.utils.NotificationUtils;
import ru.quadaren.client.view.FinalActivity;

public class NotificationHelper {

    private static final String TITLE = "Отправка файлов";
    private static final String BODY = "Отправленно: ";
    public static final String PARAM_COUNT = "param_count";

    public static Notification buildNotification(Context ctx, int uploaded) {

        final Intent notificationIntent = NotificationUtils.buildIntentForNotification(ctx, FinalActivity.class);
        notificationIntent.putExtra(PARAM_COUNT, uploaded);
        // Request code 0 with FLAG_UPDATE_CURRENT lets each rebuild replace the count in the
        // pending intent. For example, uploaded = 3 gives the body "Отправленно: 3".
        final PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return (NotificationUtils.buildNotification(TITLE,
                BODY + uploaded, ctx, pendingIntent));
    }
}
