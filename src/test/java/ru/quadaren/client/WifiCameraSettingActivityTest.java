/*
 * Runs the Wi-Fi camera setup screen under Robolectric against the test host. setUp stores a
 * pre-trip inspection with position, address and mileage, grants fine location and turns on
 * location and GPS. start() opens the screen for a place with a fixed SSID and password. join()
 * imitates the phone joining a network: it sets the Wi-Fi connection info and calls each
 * registered network callback. The tests cover cameras found and saved, a scheme without cameras,
 * a refused and then accepted start, an ended session, too few cameras and a wrong network. Each
 * outcome is read from the status text, the action button, toasts and the next started activity.
 */
package ru.quadaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import ru.lornelix.client.R;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.storage.ExtCamera;
import ru.quadaren.client.storage.ExtCameraStorage;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.view.WifiCameraSettingActivity;
import ru.quadaren.client.view.profile.ProfileActivity;
import ru.quadaren.client.view.ti.PreviewActivity;

/** The place's Wi-Fi cameras, or a start without them; the error branches. */
@RunWith(RobolectricTestRunner.class)
public class WifiCameraSettingActivityTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        HostRule.start();
        app = RuntimeEnvironment.getApplication();
        PrefsUtils.saveTiType(TiType.PRE_TRIP);
        PrefsUtils.saveLatitude(55.8);
        PrefsUtils.saveLongitude(37.59);
        PrefsUtils.saveAddress("Москва, ул. Складочная, 1");
        // Start requests succeed with mileage 200000; withoutCamerasStartsDirectly lowers it to 1
        // to make the start fail, then sets it back.
        PrefsUtils.saveMileage(200000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private WifiCameraSettingActivity start() throws InterruptedException {
        Place place = new Place();
        place.setSsid("park-1");
        place.setPassword("park-1-pass");
        Intent intent = new Intent(app, WifiCameraSettingActivity.class).putExtra(WifiCameraSettingActivity.KEY_PLACE, place);
        return Robolectric.buildActivity(WifiCameraSettingActivity.class, intent).setup().get();
    }

    /** The user joins a network in the system panel; the platform reports it to the app. */
    private void join(String ssid) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The SSID goes in as UTF-8 bytes through WifiInfo.Builder. Setting the connection info
        // alone does not notify the app, so each callback the screen registered is then called by
        // hand with the active network.
        shadowOf(wifi).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes(StandardCharsets.UTF_8)).build());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
    }

    private static String message(WifiCameraSettingActivity activity) {
        return ((TextView) activity.findViewById(R.id.messageWifiTv)).getText().toString();
    }

    @Test
    public void camerasFoundThenInspectionStarts() throws Exception {
        TokenManager.getInstance().login("b456ck99", "secret2");
        // Two cameras in uid@address:port form; the assertions below tie the .10 address to the
        // first uid and any other address to the second.
        System.setProperty("tutk.lan.cameras", "CAM0000000000000001@192.168.1.10:32108,CAM0000000000000002@192.168.1.11:32108");
        WifiCameraSettingActivity activity = start();
        HostRule.await(() -> message(activity).equals("Получение данных wifi и подключение..."));
        // join() reaches only the callbacks registered at the moment it runs, so the test waits
        // for one to exist; joining earlier would notify nobody.
        HostRule.await(() -> !shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        join("park-1");
        HostRule.await(() -> message(activity).equals("Поиск и настройка камер завершены"));
        Set<String> uuids = GlobalApplication.getExtCameraPreferences().getStringSet("uuids", new HashSet<>());
        assertEquals(2, uuids.size());
        // A new process reads each camera back with its own uid.
        Field cache = ExtCameraStorage.class.getDeclaredField("cameraModels");
        cache.setAccessible(true);
        cache.set(null, null);
        for (ExtCamera camera : ExtCameraStorage.load()) {
            assertEquals(camera.getIp().endsWith(".10") ? "CAM0000000000000001" : "CAM0000000000000002", camera.getUuid());
        }

        TextView next = activity.findViewById(R.id.actionBtn);
        assertEquals("Дальше", next.getText().toString());
        next.performClick();
        assertEquals(PreviewActivity.class.getName(), HostRule.awaitStarted(activity).getComponent().getClassName());
    }

    @Test
    public void withoutCamerasStartsDirectly() throws Exception {
        TokenManager.getInstance().login(HostRule.LOGIN, HostRule.PASSWORD);
        WifiCameraSettingActivity activity = start();
        HostRule.await(() -> message(activity).equals("Схема не содержит внешних камер."));
        // A start the server refuses keeps the screen; the next one goes on.
        PrefsUtils.saveMileage(1);
        activity.findViewById(R.id.actionBtn).performClick();
        HostRule.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ошибка"));
        HostRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With the mileage restored, the same button starts the inspection and opens the preview.
        PrefsUtils.saveMileage(200000);
        activity.findViewById(R.id.actionBtn).performClick();
        assertEquals(PreviewActivity.class.getName(), HostRule.awaitStarted(activity).getComponent().getClassName());
    }

    @Test
    public void tooFewCamerasOrAnotherNetworkLeadBack() throws Exception {
        TokenManager.getInstance().login("b456ck99", "secret2");
        // The session ends on the server: no scheme, and the flow goes back.
        HostRule.admin("expire", "{\"login\":\"b456ck99\",\"refresh\":true}");
        WifiCameraSettingActivity noScheme = start();
        assertEquals(ProfileActivity.class.getName(), HostRule.awaitStarted(noScheme).getComponent().getClassName());
        TokenManager.getInstance().login("b456ck99", "secret2");
        // Only one camera is listed, which the screen reports as a camera setup error; its action
        // button then leads back to the profile.
        System.setProperty("tutk.lan.cameras", "CAM0000000000000001@192.168.1.10:32108");
        WifiCameraSettingActivity few = start();
        HostRule.await(() -> !shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        join("park-1");
        HostRule.await(() -> message(few).equals("Ошибка настройки камер"));
        few.findViewById(R.id.actionBtn).performClick();
        assertEquals(ProfileActivity.class.getName(), HostRule.awaitStarted(few).getComponent().getClassName());

        WifiCameraSettingActivity other = start();
        HostRule.await(() -> !shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        // A network other than the place's SSID gives the connection error, and the action
        // button's label changes to Выход.
        join("cafe");
        HostRule.await(() -> message(other).equals("Ошибка подключения."));
        assertEquals("Выход", ((TextView) other.findViewById(R.id.actionBtn)).getText().toString());
    }
}
