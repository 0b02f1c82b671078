/*
 * Opens the profile screen for a car passed as an intent extra, logged in to the test host, and
 * checks the drawer items, the start flow and the ways back to the main screen. A drawer click
 * must swap in a fragment tagged with its class name, and a later start without extras must
 * restore the fragment shown last. Starting an inspection goes through a dialog tagged
 * progressDialog; its pre-trip button must store the trip type and open the mileage screen.
 * Leaving, or opening the screen after logout, must reach the main screen, and leaving must clear
 * the stored car number.
 */
package ru.quadaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.lornelix.client.R;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.view.MainActivity;
import ru.quadaren.client.view.MileageTrailerActivity;
import ru.quadaren.client.view.ResultActivity;
import ru.quadaren.client.view.profile.ObdFragment;
import ru.quadaren.client.view.profile.ProfileActivity;
import ru.quadaren.client.view.profile.fit.FitFragment;

/** The profile and its drawer, starting an inspection. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    private ProfileActivity activity;

    @Before
    public void setUp() throws Exception {
        HostRule.start();
        TokenManager.getInstance().login(HostRule.LOGIN, HostRule.PASSWORD);
        Car car = new Car();
        car.setNumber("А123ВС77");
        car.setModel("ГАЗель Next");
        // The car travels as the car extra; this activity, built in setUp, is the one each test
        // starts from.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("car", car);
        activity = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        HostRule.await(() -> true);
    }

    @Test
    public void showsCarAndSwitchesFragments() throws Exception {
        assertEquals("А123ВС77", ((TextView) activity.findViewById(R.id.numberTi)).getText().toString());

        activity.findViewById(R.id.fitTv).performClick();
        HostRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag(FitFragment.class.getName()) != null);
        activity.findViewById(R.id.obdTv).performClick();
        HostRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag(ObdFragment.class.getName()) != null);
        activity.findViewById(R.id.resultTv).performClick();
        // The result item starts another activity instead of swapping a fragment, so the test
        // checks the started intent's class.
        assertEquals(ResultActivity.class.getName(), HostRule.awaitStarted(activity).getComponent().getClassName());

        // Reopened without extras, the screen shows the last fragment.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        HostRule.await(() -> again.getSupportFragmentManager().findFragmentByTag(ObdFragment.class.getName()) != null);
    }

    @Test
    public void startAsksTripTypeThenOpensMileage() throws Exception {
        activity.findViewById(R.id.startBtn).performClick();
        HostRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag("progressDialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("progressDialog");
        // The pre-trip button must both open the mileage screen and store PRE_TRIP as the trip
        // type.
        dialog.getView().findViewById(R.id.preBtn).performClick();
        assertEquals(MileageTrailerActivity.class.getName(), HostRule.awaitStarted(activity).getComponent().getClassName());
        assertEquals(TiType.PRE_TRIP, PrefsUtils.getTiType());
    }

    @Test
    public void returnAndExpiredSessionLeadToMain() throws Exception {
        // Stored first, so the check after the return button proves the key was removed.
        PrefsUtils.save("car.number", "А123ВС77");
        activity.findViewById(R.id.returnBtn).performClick();
        assertEquals(MainActivity.class.getName(), HostRule.awaitStarted(activity).getComponent().getClassName());
        assertFalse(GlobalApplication.getSharedPreferences().contains("car.number"));

        TokenManager.getInstance().logout();
        // After logout, the screen must start the main screen during setup, without an extra; the
        // next started activity is read at once, with no wait.
        ProfileActivity expired = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Intent next = shadowOf(expired).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
