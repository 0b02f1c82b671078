/*
 * Builds a status-bar notification on the application's channel and posts it, and builds a
 * launcher-style intent for opening an activity. updateNotification passes its arguments through
 * buildNotification and posts the result under one fixed id, so each call replaces the
 * notification that the previous call posted instead of adding another one.
 */
package ru.quadaren.client.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import ru.quadaren.client.GlobalApplication;
import ru.lornelix.client.R;

public class NotificationUtils {

    public static final int NOTIFICATION_ID = 121;


    public static void updateNotification(String title, String text, Context context, PendingIntent intent) {
        Notification notification = buildNotification(title, text, context, intent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    public static Notification buildNotification(String title, String text, Context context, PendingIntent intent) {
        // BigTextStyle repeats the content text, so a long message can be read in full when the
        // notification is expanded. The large icon is decoded from resources again on every build.
        return new Notification.Builder(context, GlobalApplication.CHANNEL)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setSmallIcon(R.drawable.ic_ti24_24px)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ti24_logo))
                .setContentIntent(intent)
                .build();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this intent start an activity from a context that is not an
     * activity, such as a PendingIntent fired from the notification. The caller must still wrap it
     * in a PendingIntent before passing it to buildNotification.
     */
    public static Intent buildIntentForNotification(Context context, Class<? extends Activity> classActivity) {
        Intent intent = new Intent(context, classActivity);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

}
