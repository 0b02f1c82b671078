/*
 * Drives the splash activity through Robolectric and reads which activity it starts. A stored
 * screen name is followed only with a logged-in session; logged out, the main screen opens
 * instead. A stored preview screen whose start time is an hour old brings up the timeout dialog
 * and empties the stored name. A splash that is stopped before it routes starts nothing and leaves
 * the name in place. backendScheme fetches the scheme from the remote service so TiStorage can be
 * initialised before the splash runs.
 */
package ru.quadaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.storage.TiStorage;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.view.MainActivity;
import ru.quadaren.client.view.SplashActivity;
import ru.quadaren.client.view.TimeOutDialog;
import ru.quadaren.client.view.profile.ProfileActivity;

/** The splash screen routes by the stored screen and the session. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() throws Exception {
        HostRule.start();
    }

    /**
     * Builds and fully sets up a new splash activity on each call and returns the intent
     * HostRule.awaitStarted yields for it, so each call sees the prefs and session as they are at
     * that moment.
     */
    private Intent route() throws InterruptedException {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        return HostRule.awaitStarted(controller.get());
    }

    @Test
    public void routesByStoredScreenAndSession() throws Exception {
        // Logged out, the stored profile screen is passed over and the main screen is expected.
        TokenManager.getInstance().logout();
        PrefsUtils.updateActivityPrefs("ProfileActivity");
        assertEquals(MainActivity.class.getName(), route().getComponent().getClassName());

        TokenManager.getInstance().login(HostRule.LOGIN, HostRule.PASSWORD);
        PrefsUtils.updateActivityPrefs("ProfileActivity");
        assertEquals(ProfileActivity.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void expiredPreviewShowsTimeoutDialog() throws Exception {
        TokenManager.getInstance().login(HostRule.LOGIN, HostRule.PASSWORD);
        PrefsUtils.updateActivityPrefs("PreviewActivity");
        TiStorage.init(backendScheme());
        // Places the start time 3,600,000 ms, one hour, before now, so the stored preview counts
        // as expired.
        PrefsUtils.newStartTIdate(System.currentTimeMillis() - 3_600_000L);
        // Closed during the wait: nothing is routed, and the stored screen stays.
        ActivityController<SplashActivity> closed = Robolectric.buildActivity(SplashActivity.class).setup();
        closed.pause().stop();
        // A wall-clock wait of 3.5 s; only after it does the test check that the stopped activity
        // left the stored screen untouched.
        long passed = System.currentTimeMillis() + 3500;
        HostRule.await(() -> System.currentTimeMillis() > passed);
        assertEquals("PreviewActivity", PrefsUtils.getActivityPrefs());

        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        HostRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag("timeout_dialog") != null);
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("timeout_dialog");
        assertTrue(dialog instanceof TimeOutDialog);
        // Showing the dialog empties the stored screen name, unlike the stopped run above.
        assertEquals("", PrefsUtils.getActivityPrefs());
    }

    static ru.quadaren.client.storage.Scheme backendScheme() throws Exception {
        return ru.quadaren.client.remote.java.JavaRemoteService.getInstance().getScheme();
    }
}
