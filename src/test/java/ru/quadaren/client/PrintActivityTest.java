/*
 * Drives the print screen under Robolectric against the test host started by HostRule, with one
 * saved inspection result as the label's content. A shadow of UsbDeviceConnection copies every
 * bulk transfer into one static buffer, so the USB tests read back the exact bytes sent, decoded
 * as cp1251. The Bluetooth test instead drains the output sink of a shadow socket. setUp must run
 * before each test: it logs in, saves the result and clears the buffer, which outlives any single
 * test. The tests check the lines on screen, the command text that reaches the printer, and how
 * the width, gap, height and font fields are stored and reloaded.
 */
package ru.quadaren.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.UUID;

import ru.lornelix.client.R;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.storage.result.TiResult;
import ru.quadaren.client.storage.result.TiResultStorage;
import ru.quadaren.client.storage.tsc.PrinterConfig;
import ru.quadaren.client.storage.tsc.TscPrinterFont;
import ru.quadaren.client.storage.tsc.TscStorage;
import ru.quadaren.client.view.PrintActivity;

/** The result label over USB and over Bluetooth; the label settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintActivityTest.RecordingUsbConnection.class)
public class PrintActivityTest {

    /** The printer's end of the USB cable: records what reaches its bulk endpoint. */
    @Implements(UsbDeviceConnection.class)
    public static class RecordingUsbConnection extends ShadowUsbDeviceConnection {
        /**
         * Static, so it is shared by every connection and every test; setUp resets it, and
         * labelSettingsRules resets it again partway through before checking that nothing is sent.
         */
        static final ByteArrayOutputStream RECEIVED = new ByteArrayOutputStream();

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Only the first length bytes are kept, since the buffer may be longer than what is
            // sent.
            RECEIVED.write(buffer, 0, length);
            // Reporting the full length as transferred means the caller always sees a complete
            // write.
            return length;
        }
    }

    /**
     * The expected commands hold Cyrillic text, so they only match if the bytes reaching the
     * printer are cp1251-encoded.
     */
    private static final Charset CP1251 = Charset.forName("cp1251");

    @Before
    public void setUp() throws Exception {
        HostRule.start();
        TokenManager.getInstance().login(HostRule.LOGIN, HostRule.PASSWORD);
        // This result feeds every test's label; its fingerprint keeps its colons in storage, and
        // the screen shows it without them, so AB:CD:EF becomes ABCDEF.
        TiResult result = new TiResult();
        result.setCarNumber("А123ВС77");
        // A fixed epoch-milliseconds value; the expected time line is built with
        // formatInspectionTime rather than a literal, so the check does not depend on how the zone
        // is rendered.
        result.setInspectionTime(1_790_000_000_000L);
        result.setTimeZone("Europe/Moscow");
        result.setAllowed(true);
        result.setMasterFirstName("Иван");
        result.setMasterLastName("Петров");
        result.setFingerprint("AB:CD:EF");
        TiResultStorage.saveResult(result);
        // Cleared after the result is saved, so each test starts with an empty buffer.
        RecordingUsbConnection.RECEIVED.reset();
    }

    /**
     * Builds a device with one configuration holding one printer-class interface, whose only
     * endpoint is bulk with address 0x01; the direction bit 0x80 is clear, so it is an OUT
     * endpoint with 512-byte packets.
     */
    private static UsbDevice tscPrinter() {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface printer = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printer.setEndpoints(new Parcelable[]{out});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new Parcelable[]{printer});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1203, 0x0172, 0, 0, 0, "TSC", "TTP-244",
                "1.0", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "TSC0001";
                    }
                });
    }

    /**
     * Builds the activity and runs it through setup, then calls HostRule.await with a condition
     * that always holds before the view is inspected; labelSettingsRules calls this twice, so the
     * second activity reloads what the first one stored.
     */
    private PrintActivity start() throws InterruptedException {
        PrintActivity activity = Robolectric.buildActivity(PrintActivity.class).setup().get();
        HostRule.await(() -> true);
        return activity;
    }

    @Test
    public void usbLabel() throws Exception {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // The true argument registers the device with permission already granted.
        shadowOf(usb).addOrUpdateUsbDevice(tscPrinter(), true);
        PrintActivity activity = start();
        assertEquals("Гос. номер: А123ВС77", ((TextView) activity.findViewById(R.id.line2Tv)).getText().toString());
        assertEquals("Механик: Петров Иван", ((TextView) activity.findViewById(R.id.line4Tv)).getText().toString());
        // The screen shows the fingerprint without its colons.
        assertEquals("Подпись: ABCDEF", ((TextView) activity.findViewById(R.id.line5Tv)).getText().toString());
        assertTrue(activity.findViewById(R.id.printBtn).isEnabled());

        activity.findViewById(R.id.printBtn).performClick();
        String label = new String(RecordingUsbConnection.RECEIVED.toByteArray(), CP1251);
        // Expected USB label: a SIZE and GAP header, CLS, then six TEXT lines at x 10 whose y
        // steps by 30 from 20 to 170. The signature is split, so its value stands on its own line,
        // and PRINT 1 closes the label. Every command ends in CRLF.
        assertEquals("SIZE 58 mm,40 mm\r\nGAP 2 mm,0 mm\r\nCLS\r\n"
                + "TEXT 10,20,\"1\",0,1,1,\"Тех. осмотр ТИ24\"\r\n"
                + "TEXT 10,50,\"1\",0,1,1,\"Гос. номер: А123ВС77\"\r\n"
                + "TEXT 10,80,\"1\",0,1,1,\"Время: " + TiResultStorage.getResult().formatInspectionTime() + "\"\r\n"
                + "TEXT 10,110,\"1\",0,1,1,\"Механик: Петров Иван\"\r\n"
                + "TEXT 10,140,\"1\",0,1,1,\"Подпись: \"\r\n"
                + "TEXT 10,170,\"1\",0,1,1,\"ABCDEF\"\r\n"
                + "PRINT 1\r\n", label);
    }

    @Test
    public void bluetoothLabel() throws Exception {
        // Both Bluetooth permissions are granted up front, so the device list and the connection
        // are not blocked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("XP-365B");
        // The paired printer is the only bonded device, so it is row 0 in the device dialog.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        PrintActivity activity = start();

        activity.findViewById(R.id.bleConnectBtn).performClick();
        HostRule.await(() -> activity.getSupportFragmentManager().findFragmentByTag("BleDeviceDialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("BleDeviceDialog");
        ListView devices = dialog.getView().findViewById(R.id.devicesLv);
        // Clicking row 0 must store that printer; the assertion reads the address of the first
        // stored printer.
        devices.performItemClick(null, 0, 0);
        HostRule.await(() -> true);
        assertEquals("00:11:22:33:44:55", TscStorage.getPrinters().get(0).getAddress());

        Spinner printers = activity.findViewById(R.id.printersSp);
        printers.setSelection(0);
        activity.findViewById(R.id.printBtn).performClick();
        // The sent bytes are read from the output sink exposed by the shadow of a socket created
        // on the same device.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // The bytes arrive asynchronously, so each check drains what is available. The wait ends
        // once PRINT 1 and its CRLF have come through, and an IOException becomes a test failure.
        HostRule.await(() -> {
            try {
                while (sink.available() > 0) received.write(sink.read());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return new String(received.toByteArray(), CP1251).contains("PRINT 1\r\n");
        });
        String label = new String(received.toByteArray(), CP1251);
        // The Bluetooth label is checked only by its start and its end. Unlike the USB label, it
        // has no GAP line, and it has CODEPAGE 1251 after CLS.
        assertTrue(label, label.startsWith("SIZE 58 mm,40 mm\r\nCLS\r\nCODEPAGE 1251\r\n"
                + "TEXT 10,20,\"1\",0,1,1,\"Тех. осмотр ТИ24\"\r\n"
                + "TEXT 10,50,\"1\",0,1,1,\"Гос. номер: А123ВС77\"\r\n"));
        assertTrue(label, label.contains("TEXT 10,170,\"1\",0,1,1,\"ABCDEF\"\r\nPRINT 1\r\n"));
    }

    @Test
    public void labelSettingsRules() throws Exception {
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(tscPrinter(), true);
        PrintActivity activity = start();
        EditText width = activity.findViewById(R.id.widthEt);

        // An emptied field keeps the stored value.
        width.setText("");
        // A focus loss is simulated by calling the listener directly; an emptied field must leave
        // the stored width at 58.
        width.getOnFocusChangeListener().onFocusChange(width, false);
        assertEquals(58, TscStorage.getPrinterConfig().getSize().getWidth());

        // An unchanged value is not written again (a value stored meanwhile stays).
        PrinterConfig meanwhile = TscStorage.getPrinterConfig();
        // Width 70 is stored behind the screen's back. Typing 58 again, the value the field
        // already held, must not overwrite it.
        meanwhile.setSize(new android.util.Size(70, 40));
        TscStorage.savePrinterConfig(meanwhile);
        width.setText("58");
        width.getOnFocusChangeListener().onFocusChange(width, false);
        assertEquals(70, TscStorage.getPrinterConfig().getSize().getWidth());

        width.setText("80");
        width.getOnFocusChangeListener().onFocusChange(width, false);
        EditText gap = activity.findViewById(R.id.gapEt);
        gap.setText("3");
        gap.getOnFocusChangeListener().onFocusChange(gap, false);
        ((Spinner) activity.findViewById(R.id.fontsSp)).setSelection(2);
        // Width 80, gap 3 and the font at spinner index 2 are committed. The font is saved from
        // the spinner's selection, so the test waits until storage shows FONT_16X24.
        HostRule.await(() -> TscStorage.getPrinterConfig().getFont() == TscPrinterFont.FONT_16X24);

        // A restart shows what was saved, and the same printer is listed once.
        PrintActivity again = start();
        // A fresh activity must read back 80 and 3 from storage, and starting again with the same
        // device present must leave exactly one stored printer.
        assertEquals("80", ((EditText) again.findViewById(R.id.widthEt)).getText().toString());
        assertEquals("3", ((EditText) again.findViewById(R.id.gapEt)).getText().toString());
        assertEquals(1, TscStorage.getPrinters().size());

        // A height typed and printed while its field still has focus is printed.
        EditText height = again.findViewById(R.id.heightEt);
        // The height field keeps focus, so no focus loss commits 30; printing must still use it,
        // which gives SIZE 80 mm,30 mm.
        height.requestFocus();
        height.setText("30");
        again.findViewById(R.id.printBtn).performClick();
        String label = new String(RecordingUsbConnection.RECEIVED.toByteArray(), CP1251);
        assertTrue(label, label.startsWith("SIZE 80 mm,30 mm\r\n"));

        // The printer is unplugged: printing says so and sends nothing.
        RecordingUsbConnection.RECEIVED.reset();
        // The device is removed and the detach broadcast is sent. A print must then show the
        // not-connected toast and leave the buffer empty, which is why it was reset first.
        shadowOf(usb).removeUsbDevice(tscPrinter());
        again.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        HostRule.await(() -> true);
        again.findViewById(R.id.printBtn).performClick();
        HostRule.await(() -> "USB принтер не подключен!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, RecordingUsbConnection.RECEIVED.size());
    }
}
