/*
 * Covers the result screen's states before and without a verdict, which are driven by polling, and
 * the messaging service's handling of pushes and tokens, against the same test host. The first
 * test logs in with its own account and walks the screen through no inspection, waiting, a
 * refusal, and a refused session that recovers. Each time, polling is moved on by advancing the
 * main looper five seconds. The second test switches to the shared HostRule login and sends pushes
 * through the service. A push while the result screen is open must update it with no notification.
 * Later pushes must become notifications, and only the one for the stored car opens the result
 * screen.
 */
package ru.quadaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ru.lornelix.client.R;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.view.PrintActivity;
import ru.quadaren.client.view.ResultActivity;
import ru.quadaren.client.view.profile.ProfileFragment;

/** The result screen's none, waiting and error branches with polling; the three push branches and the token. */
@RunWith(RobolectricTestRunner.class)
public class PushAndResultBranchesTest {

    /**
     * A second account, kept apart from HostRule.LOGIN, so it has no inspection yet when the first
     * screen opens.
     */
    private static final String LOGIN = "b456ck99";
    private static final String PASSWORD = "secret2";

    @Before
    public void setUp() throws Exception {
        HostRule.start();
        TokenManager.getInstance().login(LOGIN, PASSWORD);
    }

    private static TextView text(ActivityController<ResultActivity> controller, int id) {
        return controller.get().findViewById(id);
    }

    @Test
    public void noneWaitingAndErrorKeepPolling() throws Exception {
        // The profile stores the car's number after a login; no inspection yet is still "none".
        PrefsUtils.save(ProfileFragment.KEY_CAR_NUMBER, "B456CK99");
        ActivityController<ResultActivity> none = Robolectric.buildActivity(ResultActivity.class).setup();
        HostRule.await(() -> "У вас нет ни одного Тех. Осмотра".contentEquals(text(none, R.id.progressTv).getText()));
        // Each controller is torn down before the next one is built, so only one result screen is
        // alive at a time.
        none.pause().stop().destroy();

        HostRule.startInspection(TiType.POST_TRIP);
        ActivityController<ResultActivity> waiting = Robolectric.buildActivity(ResultActivity.class).setup();
        HostRule.await(() -> "Ожидает...".contentEquals(text(waiting, R.id.statusTv).getText()));
        // The refusal is recorded after the screen reached waiting. Advancing the main looper five
        // seconds runs the delayed work queued there, which must bring the new status.
        HostRule.admin("verdict", "{\"login\":\"" + LOGIN + "\",\"allowed\":false,"
                + "\"masterFirstName\":\"Иван\",\"masterLastName\":\"Петров\",\"fingerprint\":\"AB:CD\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        HostRule.await(() -> "Не допущен".contentEquals(text(waiting, R.id.statusTv).getText()));
        waiting.pause().stop().destroy();

        // The server refuses the session: an error, then the next poll recovers.
        HostRule.admin("expire", "{\"login\":\"" + LOGIN + "\",\"refresh\":true}");
        ActivityController<ResultActivity> error = Robolectric.buildActivity(ResultActivity.class).setup();
        HostRule.await(() -> "Ошибка подключения!".contentEquals(text(error, R.id.progressTv).getText()));
        // Logging in again restores a valid session, so the work run by the next five-second
        // advance must reach the refusal on the same screen that showed the error.
        TokenManager.getInstance().login(LOGIN, PASSWORD);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        HostRule.await(() -> "Не допущен".contentEquals(text(error, R.id.statusTv).getText()));
    }

    /**
     * A permitting verdict for the given car number, stamped with the current time; only the
     * number differs between calls.
     */
    private static RemoteMessage push(String carNumber) {
        return new RemoteMessage.Builder("ti24@fcm").addData("carNumber", carNumber).addData("allowed", "true")
                .addData("inspectionTime", "" + System.currentTimeMillis())
                .addData("masterFirstName", "Иван").addData("masterLastName", "Петров").build();
    }

    @Test
    public void pushReachesScreenOrNotification() throws Exception {
        // The other account, so that this inspection leaves the first test's "none" alone.
        TokenManager.getInstance().login(HostRule.LOGIN, HostRule.PASSWORD);
        PrefsUtils.save("fixed_number", HostRule.LOGIN);
        FireBaseMessagingService service = Robolectric.setupService(FireBaseMessagingService.class);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        HostRule.startInspection(TiType.POST_TRIP);
        ActivityController<ResultActivity> running = Robolectric.buildActivity(ResultActivity.class).setup();
        HostRule.await(() -> "Ожидает...".contentEquals(text(running, R.id.statusTv).getText()));
        // The inspector's verdict reaches the phone as a push; the screen shows the server's full result.
        HostRule.admin("verdict", "{\"login\":\"" + HostRule.LOGIN + "\",\"allowed\":true,"
                + "\"masterFirstName\":\"Иван\",\"masterLastName\":\"Петров\",\"fingerprint\":\"AB:CD\"}");
        // The host holds the full verdict before the push arrives, so the open screen can show the
        // server's result, including names and signature, and must post no notification.
        service.onMessageReceived(push("A123BC77"));
        HostRule.await(() -> "Допущен".contentEquals(text(running, R.id.statusTv).getText()));
        assertEquals("Петров Иван", text(running, R.id.line5Tv).getText().toString());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        running.get().findViewById(R.id.printBtn).performClick();
        // Print must start the print screen; building it from that intent shows the signature line
        // as ABCD, without the colon.
        Intent print = HostRule.awaitStarted(running.get());
        PrintActivity printActivity = Robolectric.buildActivity(PrintActivity.class, print).setup().get();
        assertEquals("Подпись: ABCD", ((TextView) printActivity.findViewById(R.id.line5Tv)).getText().toString());
        running.pause().stop().destroy();

        // With the screen destroyed, the same push must become a notification whose content intent
        // opens the result screen; each check reads the notification at index 0.
        service.onMessageReceived(push("A123BC77"));
        Notification toResult = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(ResultActivity.class.getName(),
                shadowOf(toResult.contentIntent).getSavedIntent().getComponent().getClassName());

        service.onMessageReceived(push("B456CK99"));
        Notification plain = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Результат тех. осмотра для B456CK99", shadowOf(plain).getContentTitle().toString());
        // A push for another car gives a notification whose intent names no component and must
        // carry FLAG_IMMUTABLE.
        assertNull(shadowOf(plain.contentIntent).getSavedIntent().getComponent());
        assertEquals(PendingIntent.FLAG_IMMUTABLE, shadowOf(plain.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE);
        // A push with no data, or with no mechanic's names, gives a plain notification too.
        service.onMessageReceived(new RemoteMessage.Builder("ti24@fcm").build());
        service.onMessageReceived(new RemoteMessage.Builder("ti24@fcm").addData("carNumber", "C789EH50").build());
        Notification nameless = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Результат тех. осмотра для C789EH50", shadowOf(nameless).getContentTitle().toString());

        // The new token must end up under KEY_FCM_TOKEN, and still be there after updateToken.
        service.onNewToken("token-1");
        FireBaseMessagingService.updateToken();
        assertEquals("token-1", PrefsUtils.getString(PrefsUtils.KEY_FCM_TOKEN));
    }
}
