package ru.quadaren.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import ru.lornelix.client.R;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.fit.AnaPara;
import ru.quadaren.client.fit.ECGFilter;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.view.profile.ObdFragment;
import ru.quadaren.client.view.profile.ProfileActivity;
import ru.quadaren.client.view.profile.fit.FitFragment;
import ru.quadaren.client.view.profile.fit.ble.BleResultParser;
import ru.quadaren.client.view.profile.fit.ble.TestBle;

/** The fitness band, the OBD II device list, and the ECG chain's heart rate. */
@RunWith(RobolectricTestRunner.class)
public class FitnessTest {

    /**
     * The standard Bluetooth Heart Rate service and, below, its Heart Rate Measurement
     * characteristic, in base-UUID form; the OBD test expects the app to list them under exactly
     * those names.
     */
    private static final UUID HEART_RATE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    /** 75 beats per minute at 250 samples per second: an R peak every 200 samples. */
    private static final int BEAT = 200;

    /**
     * The only bonded device, set in setUp; chooseAndConnect selects it as item 0 of the device
     * list and reads the connection the app opened on it.
     */
    private BluetoothDevice band;

    @Before
    public void setUp() throws Exception {
        HostRule.start();
        TokenManager.getInstance().login(HostRule.LOGIN, HostRule.PASSWORD);
        // Permissions are granted and the adapter is switched on before any activity is built, so
        // both are already in place when the app first touches Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The name Band set here is what deviceTv must show after connecting.
        band = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(band).setName("Band");
        shadowOf(adapter).setBondedDevices(Collections.singleton(band));
    }

    /**
     * A sample of a synthetic ECG at the band's level, 1950 (bytes 07 9E): a 10-sample triangular
     * R wave every BEAT samples, then a T wave whose samples cross low bytes 0x80 and more.
     */
    private static int ecg(int n) {
        // Worked values: phases 0 to 9 form the R wave, peaking at phase 5 with 1950 + 5 * 1600 =
        // 9950, while phase 9 gives 1950 + 1 * 1600 = 3550. Phases 60 to 119 form a half sine that
        // tops out at phase 90 with 1950 + 150 = 2100. Every other phase stays at 1950.
        int phase = n % BEAT;
        if (phase < 10) return 1950 + (5 - Math.abs(phase - 5)) * 1600;
        return phase >= 60 && phase < 120 ? 1950 + (int) (150 * Math.sin(Math.PI * (phase - 60) / 60)) : 1950;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        // Every characteristic gets a descriptor under TestBle.NOTIFY_DESCRIPTOR_UUID with read
        // and write permission, whatever properties are passed.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(TestBle.NOTIFY_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) service.addCharacteristic(c);
        return service;
    }

    /**
     * The type parameter only supplies a class name, which is saved under current_fragment before
     * ProfileActivity is built. await with a condition that is always true runs exactly one idle
     * pass of the main looper, so queued startup work finishes before the test goes on.
     */
    private <T> FragmentActivity open(Class<T> fragment) throws InterruptedException {
        PrefsUtils.save("current_fragment", fragment.getName());
        FragmentActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        HostRule.await(() -> true);
        return activity;
    }

    /** Picks the band in the device dialog, then the band answers: connected, services found. */
    private BluetoothGatt chooseAndConnect(FragmentActivity activity, BluetoothGattService... services)
            throws InterruptedException {
        // The dialog is shown by a fragment transaction, so the test waits for its tag before
        // reading its list.
        activity.findViewById(R.id.chooseBtn).performClick();
        HostRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag("BleDeviceDialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BleDeviceDialog");
        ((ListView) dialog.getView().findViewById(R.id.devicesLv)).performItemClick(null, 0, 0);
        HostRule.await(() -> !shadowOf(band).getBluetoothGatts().isEmpty());
        BluetoothGatt gatt = shadowOf(band).getBluetoothGatts().get(0);
        // The services are made discoverable before the connection change is simulated, so they
        // already exist when the app reacts to the connection.
        for (BluetoothGattService s : services) shadowOf(gatt).addDiscoverableService(s);
        shadowOf(band).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    @Test
    public void measuresPulsePressureAndIndices() throws Exception {
        // heartRate is static and outlives earlier tests; resetting it to 0 means the later check
        // for 75 can only pass on data from this run.
        ECGFilter.heartRate = 0;
        FragmentActivity activity = open(FitFragment.class);
        BluetoothGattCharacteristic command = characteristic(TestBle.SYS_2_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        BluetoothGattCharacteristic ecg = characteristic(TestBle.ECG_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattCharacteristic pulse = characteristic(HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // Three services are offered: a command characteristic the app writes to, an ECG stream
        // and the standard heart rate measurement.
        BluetoothGatt gatt = chooseAndConnect(activity, service(TestBle.SYS_UUID, command),
                service(TestBle.ECG_UUID, ecg), service(HEART_RATE, pulse));
        assertEquals("Band", ((TextView) activity.findViewById(R.id.deviceTv)).getText().toString());
        HostRule.await(() -> activity.findViewById(R.id.measureBtn).isEnabled());

        activity.findViewById(R.id.measureBtn).performClick();
        // The first click must write the start command; the bytes are compared with whatever
        // BleResultParser.startMeasure returns.
        assertArrayEquals(BleResultParser.startMeasure(), shadowOf(gatt).getLatestWrittenBytes());

        // The band notifies its pulse and ten seconds of ECG, nine samples a notification.
        pulse.setValue(new byte[]{0, 75});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, pulse);
        // n runs 0, 9, …, 2493, which makes 278 notifications covering samples 0 to 2501. At 250
        // samples per second that is about ten seconds, holding R peaks at samples 5, 205, …,
        // 2405, thirteen in all.
        for (int n = 0; n < 2502; n += 9) {
            byte[] value = new byte[18];
            for (int i = 0; i < 9; i++) {
                int sample = ecg(n + i);
                // Each sample is sent big-endian, high byte first, and the byte casts keep the low
                // 8 bits. For example, the peak 9950 becomes 0x26 then 0xDE, since 38 * 256 + 222
                // = 9950.
                value[2 * i] = (byte) (sample >> 8);
                value[2 * i + 1] = (byte) sample;
            }
            ecg.setValue(value);
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ecg);
        }
        TextView pulseTv = activity.findViewById(R.id.pulseTv);
        // Each pass moves the main looper's clock on by one second, so delayed display work can
        // run before pulseTv is checked again.
        HostRule.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return "75".contentEquals(pulseTv.getText());
        });
        assertEquals(75, ECGFilter.heartRate);
        // Pressure is checked for an exact value, while the three indices are only checked to be
        // whole numbers.
        assertEquals("123 / 79", ((TextView) activity.findViewById(R.id.pressureTv)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.healthIndexTv)).getText().toString().matches("\\d+"));
        assertTrue(((TextView) activity.findViewById(R.id.fatigueTv)).getText().toString().matches("\\d+"));
        assertTrue(((TextView) activity.findViewById(R.id.physAndMentLoadTv)).getText().toString().matches("\\d+"));

        // The same button acts as a toggle: a second click must write the stop command.
        activity.findViewById(R.id.measureBtn).performClick();
        assertArrayEquals(BleResultParser.stopMeasure(), shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void ecgChainFindsHeartRate() {
        AnaPara anaPara = new AnaPara();
        // Runs ten seconds of samples at ECGFilter.SAMPLE_RATE, with no activity or Bluetooth
        // involved.
        for (int n = 0; n < 10 * ECGFilter.SAMPLE_RATE; n++) {
            // The scaling FitFragment.ecgMeasure applies to a raw sample.
            double x = ecg(n) * 3300.0 / 1.638E06 * 64.0 + 40 * Math.sin(2 * Math.PI * 0.3 * n / ECGFilter.SAMPLE_RATE);
            // Worked scale: 1950 * 3300 / 1.638E06 * 64 ≈ 251.4 and the peak 9950 ≈ 1283. The 0.3
            // Hz sine of amplitude 40 adds a slow baseline drift on top. Each value passes through
            // preFilter, filter and postFilter in that order before addSample, and analyze runs
            // after every sample with a null second argument.
            anaPara.addSample(ECGFilter.postFilter(ECGFilter.filter(ECGFilter.preFilter(x))));
            ECGFilter.analyze(anaPara, null);
        }
        assertEquals(75, ECGFilter.heartRate);
    }

    @Test
    public void obdListsServicesByName() throws Exception {
        FragmentActivity activity = open(ObdFragment.class);
        // One service with one characteristic, so the list must end up with exactly two rows.
        chooseAndConnect(activity, service(HEART_RATE, characteristic(HEART_RATE_MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
        ListView services = activity.findViewById(R.id.servicesLv);
        // The service row comes first, then its characteristic indented by two spaces; each row
        // holds the name and, on a second line, the UUID.
        HostRule.await(() -> services.getAdapter().getCount() == 2);
        assertEquals("Heart Rate\n" + HEART_RATE, services.getAdapter().getItem(0).toString());
        assertEquals("  Heart Rate Measurement\n" + HEART_RATE_MEASUREMENT, services.getAdapter().getItem(1).toString());
    }
}
