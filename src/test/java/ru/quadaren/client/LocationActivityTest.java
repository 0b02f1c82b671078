package ru.quadaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;

import ru.lornelix.client.R;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.storage.Scheme;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.view.LocationActivity;
import ru.quadaren.client.view.ti.PreviewActivity;

/** The address from the location, confirmed or typed, starts the inspection on the server. */
@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    private LocationActivity activity;

    @Before
    public void setUp() throws Exception {
        HostRule.start();
        TokenManager.getInstance().login(HostRule.LOGIN, HostRule.PASSWORD);
        PrefsUtils.saveTiType(TiType.PRE_TRIP);
        // The mileage saved is the server's own current value, read through JavaRemoteService.
        PrefsUtils.saveMileage(ru.quadaren.client.remote.java.JavaRemoteService.getInstance().getMileage());
        // Permission and provider state are set before the activity is built, so they are already
        // in place when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        ShadowLocationManager shadow = shadowOf(manager);
        shadow.setLocationEnabled(true);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        activity = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // An empty registration_plate.jpg is created in the external pictures directory; only its
        // existence is set up, not any image content.
        File plate = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "registration_plate.jpg");
        plate.getParentFile().mkdirs();
        plate.createNewFile();
        HostRule.await(() -> true);
        // The fix arrives only after setup and one idle pass, so the activity is already running
        // when it is delivered.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(55.61);
        location.setLongitude(37.63);
        location.setTime(System.currentTimeMillis());
        shadow.simulateLocation(location);
    }

    @Test
    public void confirmedAddressStartsInspection() throws Exception {
        TextView addressTv = activity.findViewById(R.id.addressTv);
        HostRule.await(() -> "Москва, Варшавское шоссе, 150".contentEquals(addressTv.getText()));
        // Confirming the shown address is what leads to the inspection start and the
        // PreviewActivity launch awaited next.
        activity.findViewById(R.id.yesOneBtn).performClick();
        Intent preview = HostRule.awaitStarted(activity);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        Scheme scheme = preview.getParcelableExtra("scheme");
        // The scheme travels as the parcelable extra scheme and must hold two steps.
        assertEquals(2, scheme.getStepSchemes().size());
        assertEquals("Москва, Варшавское шоссе, 150",
                new org.json.JSONObject(HostRule.admin("inspection", "{\"login\":\"a123bc77\"}"))
                        .getJSONObject("body").getString("address"));
    }

    @Test
    public void refusalForGoodClosesTheScreen() {
        // Permission is denied before a second activity is built; the activity from setUp is not
        // used in this test.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationActivity refused = Robolectric.buildActivity(LocationActivity.class).setup().get();
        // The user refused for good before: the platform answers the request at once.
        refused.onRequestPermissionsResult(10, shadowOf(refused).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Request code 10 is used with the last requested permissions and two denied results, and
        // the screen must then be finishing.
        assertTrue(refused.isFinishing());
    }

    @Test
    public void emptyTypedAddressShowsDialog() throws Exception {
        TextView addressTv = activity.findViewById(R.id.addressTv);
        // Waits until some address text is shown, so the button clicks act on the loaded screen.
        HostRule.await(() -> addressTv.getText().length() > 0);
        // No, then save with the address field left empty: a dialog must show, and a null next
        // started activity means no screen was opened.
        activity.findViewById(R.id.noOneBtn).performClick();
        activity.findViewById(R.id.saveAndRunBtn).performClick();
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
