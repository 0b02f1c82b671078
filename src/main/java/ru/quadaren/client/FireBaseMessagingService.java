/*
 * Receives Firebase Cloud Messaging events: it caches the registration token and turns each data
 * message into a technical-inspection result. onMessageReceived parses the payload with
 * createResult, then compares the result's car number with the number fixed in preferences.
 * Depending on that and on whether ResultActivity is running, it either passes the result to the
 * activity through a local broadcast or posts a notification through NotificationUtils. The static
 * token field is shared between the instance callback onNewToken and the static updateToken, which
 * persists the token through PrefsUtils.
 */
package ru.quadaren.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Objects;

import ru.lornelix.client.R;
import ru.quadaren.client.storage.result.TiResult;
import ru.quadaren.client.utils.NotificationUtils;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.view.MainActivity;
import ru.quadaren.client.view.ResultActivity;

public class FireBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "TI24_FCM";
    public static final String PUSH_IN_ACTION = "group.asfort.ti24.client.light.fcm";
    public static final String TI_RESULT = "ti_result";
    private static final SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy_hh-mm");
    /**
     * Set by onNewToken and null until this process receives a token, in which case updateToken
     * falls back to an asynchronous fetch.
     */
    private static String token;

    public FireBaseMessagingService() {
    }

    @Override
    public void onNewToken(@NonNull final String token) {
        Log.d(TAG, ">>> onNewToken token: " + token);
        FireBaseMessagingService.token = token;
    }

    /**
     * With a cached token it saves it at once; otherwise saveFcmToken runs later in the task's
     * completion listener, and only if the fetch succeeds, since a failure is just logged.
     */
    public static void updateToken() {

        if (FireBaseMessagingService.token == null) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        final String token = task.getResult();
                        Log.d(TAG, "token " + token);
                        PrefsUtils.saveFcmToken(token);
                    });
        } else {
            PrefsUtils.saveFcmToken(token);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {

        Log.d(TAG, ">>> onMessageReceived remoteMessage: " + remoteMessage);

        final String currentNumber = PrefsUtils.getString(MainActivity.KEY_FIXED_NUMBER);
        final TiResult result = createResult(remoteMessage);

        // The car number is compared case-insensitively. When it matches and ResultActivity is
        // running, the result goes straight to the activity and no notification is shown. When it
        // matches and the activity is not running, the notification opens ResultActivity. Any
        // other number takes the last branch.
        if (currentNumber.equalsIgnoreCase(result.getCarNumber()) && ResultActivity.RUNNING.get()) {
            Log.d(TAG, " onMessageReceived sendBroadcast: " + result);
            sendBroadcast(result);
        } else if (currentNumber.equalsIgnoreCase(result.getCarNumber())) {
            Log.d(TAG, " onMessageReceived message with result: " + result);
            final String title = "Результат тех. осмотра для " + result.getCarNumber();
            final String messageBody = createMessageBody(result);
            buildNotification(this, result, title, messageBody);
        } else {
            Log.d(TAG, " onMessageReceived only message: " + result);
            final String title = "Результат тех. осмотра для " + result.getCarNumber();
            final String messageBody = createMessageBody(result);
            buildEmptyNotification(this, result, title, messageBody);
        }
    }

    /**
     * Delivery stays inside the app: receivers registered with LocalBroadcastManager for
     * PUSH_IN_ACTION read the parcelable under TI_RESULT.
     */
    public void sendBroadcast(TiResult result) {
        final Intent intent = new Intent(PUSH_IN_ACTION);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(TI_RESULT, result);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(FireBaseMessagingService.this).sendBroadcast(intent);
    }

    /**
     * The mechanic is the last name if present, else the first name, else an empty string.
     * Example: number X, allowed, null last name and first name F gives " Машина с номером: X
     * прошла тех. осмотр успешно.Механик: F Время: " plus formatInspectionTime().
     */
    private String createMessageBody(TiResult result) {
        String messageBody = " Машина с номером: " + result.getCarNumber();
        if (result.isAllowed()) {
            messageBody = messageBody.concat(" прошла тех. осмотр успешно.");
        } else {
            messageBody = messageBody.concat(" не прошла тех. осмотр!");
        }

        messageBody = messageBody.concat("Механик: ")
                .concat(result.getMasterLastName() != null ? result.getMasterLastName() : Objects.toString(result.getMasterFirstName(), ""))
                .concat(" Время: ").concat(result.formatInspectionTime());
        return messageBody;
    }

    /**
     * An empty data map returns a blank TiResult. Numeric keys are parsed only when present and
     * non-empty, and non-numeric text makes Long.valueOf throw NumberFormatException, which leaves
     * onMessageReceived. "allowed" is true only for "true" in any case: "TRUE" gives true, "yes"
     * gives false. Absent name keys set null.
     */
    private TiResult createResult(@NonNull RemoteMessage remoteMessage) {
        final TiResult result = new TiResult();
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            if (notEmpty(remoteMessage, "inspectionTime")) {
                result.setInspectionTime(Long.valueOf(Objects.requireNonNull(remoteMessage.getData().get("inspectionTime"))));
            }
            if (notEmpty(remoteMessage, "resultTime")) {
                result.setResultTime(Long.valueOf(Objects.requireNonNull(remoteMessage.getData().get("resultTime"))));
            }
            if (notEmpty(remoteMessage, "timeZone")) {
                result.setTimeZone(remoteMessage.getData().get("timeZone"));
            }
            if (notEmpty(remoteMessage, "allowed")) {
                result.setAllowed(remoteMessage.getData().get("allowed").equalsIgnoreCase("true"));
            }

            result.setCarNumber(remoteMessage.getData().get("carNumber"));
            result.setMasterFirstName(remoteMessage.getData().get("masterFirstName"));
            result.setMasterLastName(remoteMessage.getData().get("masterLastName"));

        }
        return result;
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes a later matching intent reuse this
     * PendingIntent and replace its extras, so an older notification then opens the newest result.
     */
    private void buildNotification(Context ctx, TiResult result, final String title, final String body) {

        Log.d(TAG, ">>> buildNotification result: " + result);

        final Intent notificationIntent = NotificationUtils.buildIntentForNotification(ctx, ResultActivity.class);
        notificationIntent.putExtra(ResultActivity.KEY_RESULT, result);

        final PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationUtils.updateNotification(title, body, ctx, pendingIntent);
    }

    /**
     * Unlike buildNotification, the intent names no activity, so the notification carries the
     * result without a screen to open; the PendingIntent is also immutable.
     */
    private void buildEmptyNotification(Context ctx, TiResult result, final String title, final String body) {

        Log.d(TAG, ">>> buildNotification result: " + result);

        final Intent notificationIntent = new Intent();
        notificationIntent.putExtra(ResultActivity.KEY_RESULT, result);

        final PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationUtils.updateNotification(title, body, ctx, pendingIntent);
    }

    /**
     * Builds a notification without posting it, creating a high-importance channel named after the
     * message's notification title. It needs a message with a notification part, because
     * getNotification() returns null for data-only messages.
     */
    private Notification sendNotification(RemoteMessage remoteMessage) {
        final Intent intent = new Intent(this, ResultActivity.class);

        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        final RemoteMessage.Notification notification = remoteMessage.getNotification();
        final String channel_id = GlobalApplication.getAppContext().getResources().getString(R.string.default_notification_channel_id);

        final NotificationChannel channel = new NotificationChannel(channel_id, notification.getTitle(), NotificationManager.IMPORTANCE_HIGH);

        channel.setDescription("Firebase service");

        final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);

        final Notification.Builder builder = new Notification.Builder(this, channel_id);

        return builder
                .setSmallIcon(R.drawable.ic_ti24_24px)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ti24_logo_small))
                .setContentIntent(pendingIntent)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .build();
    }

    /**
     * TextUtils.isEmpty counts null as empty, so a key mapped to null also fails.
     */
    private static boolean notEmpty(RemoteMessage remoteMessage, String key) {
        return remoteMessage.getData().containsKey(key) && !TextUtils.isEmpty(remoteMessage.getData().get(key));
    }
}
