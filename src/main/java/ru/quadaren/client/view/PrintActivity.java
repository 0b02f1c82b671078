/*
 * Shows the label text for a stored inspection result and prints it on a label printer over USB or
 * Bluetooth. Label width, height, gap and font are edited on screen and written to storage when a
 * field loses focus or a font is picked. USB printing finds an attached device with the printer
 * vendor id, records it as a printer, asks for permission and sends text commands through the TSC
 * USB helper. Bluetooth printing connects through the binder of the bound print service and sends
 * the same label built as bytes. The beforePrintConnect flag decides whether Bluetooth setup ends
 * in connecting to the selected printer or in the device list dialog.
 */
package ru.quadaren.client.view;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.tscdll.TSCUSBActivity;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.DataForSendToPrinterPos80;
import net.posprinter.utils.DataForSendToPrinterTSC;

import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.auth.TokenManager;
import ru.quadaren.client.storage.result.TiResult;
import ru.quadaren.client.storage.result.TiResultStorage;
import ru.quadaren.client.storage.tsc.PrinterConfig;
import ru.quadaren.client.storage.tsc.PrinterType;
import ru.quadaren.client.storage.tsc.TscPrinter;
import ru.quadaren.client.storage.tsc.TscPrinterFont;
import ru.quadaren.client.storage.tsc.TscStorage;
import ru.quadaren.client.utils.PrefsUtils;
import ru.quadaren.client.utils.StringUtils;
import ru.quadaren.client.utils.ViewUtils;
import ru.quadaren.client.view.ble.BleDeviceDialog;
import ru.lornelix.client.R;

public class PrintActivity extends AppCompatActivity {
    /**
     * Set when the print service connects and cleared when it disconnects; it is static, so it is
     * shared by every instance of this activity. The Bluetooth paths call it without a null check,
     * so the service must be connected before a Bluetooth print or connect.
     */
    public static IMyBinder binder;

    private static final String TAG = "TI24_ACT_PRINT";
    /**
     * Request code that onActivityResult matches to recognise the answer from the enable-Bluetooth
     * system dialog.
     */
    private static final int ENABLE_BT_REQUEST = 1;
    private static final String ACTION_USB_PERMISSION = "ru.quadaren.client.USB_PERMISSION";

    private Spinner printersSp;
    private PrinterSpinnerAdapter adapter;
    private Button printBtn;
    private Button bleConnectBtn;
    private BluetoothAdapter bluetoothAdapter;
    private BleDeviceDialog bleDeviceDialog;
    private TextInputEditText widthEt;
    private TextInputEditText heightEt;
    private TextInputEditText gapEt;

    private String printString;
    /**
     * The USB printer in use: set by attachDevice or by an attach intent in onResume, cleared on
     * any USB detach, and checked before each USB print.
     */
    private UsbDevice device;
    private UsbManager mUsbManager;
    /**
     * One helper instance is reused for every USB print; each print opens and closes the port on
     * it.
     */
    private final TSCUSBActivity TscUSB = new TSCUSBActivity();
    private BluetoothDevice blDevice;
    private BroadcastReceiver deviceDetachedReceiver;
    /**
     * True from the start of a Bluetooth print until the label is sent or the connection or enable
     * request fails. While true, setBluetooth and the enable result connect to the selected
     * printer instead of showing the device list.
     */
    private boolean beforePrintConnect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print);
        ViewUtils.applySystemBarsInsets(this);

        Intent intent = new Intent(PrintActivity.this, PosprinterService.class);
        // The binder arrives later through conn.onServiceConnected, not during this call.
        bindService(intent, conn, BIND_AUTO_CREATE);

        // This one config object is captured by every listener below and by the print button, so
        // each edit changes and saves the same instance that the USB print reads.
        PrinterConfig config = TscStorage.getPrinterConfig();

        printersSp = findViewById(R.id.printersSp);
        adapter = new PrinterSpinnerAdapter(PrintActivity.this, android.R.layout.simple_spinner_item, TscStorage.getPrinters());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        printersSp.setAdapter(adapter);
        printersSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Printing is enabled only once a non-null printer is selected; the button itself
                // starts disabled further down.
                if (adapter.getItem(position) != null) {
                    printBtn.setEnabled(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                printBtn.setEnabled(false);
            }
        });

        widthEt = findViewById(R.id.widthEt);
        // The width is saved only when the field loses focus, has text and differs from the stored
        // value. Size is immutable, so a new one keeps the current height: typing 60 over 58 with
        // height 40 stores 60 by 40.
        widthEt.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (!TextUtils.isEmpty(widthEt.getText())) {
                    int width = Integer.parseInt(widthEt.getText().toString());
                    if (config.getSize().getWidth() != width) {
                        config.setSize(new Size(width, config.getSize().getHeight()));
                        TscStorage.savePrinterConfig(config);
                    }
                }
            }
        });
        // Filling the field does not save anything, since the listener reacts only to focus
        // changes.
        widthEt.setText(String.format(Locale.getDefault(), "%d", config.getSize().getWidth()));
        heightEt = findViewById(R.id.heightEt);
        // Mirrors the width field, building the new Size with the stored width kept.
        heightEt.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (!TextUtils.isEmpty(heightEt.getText())) {
                    int height = Integer.parseInt(heightEt.getText().toString());
                    if (config.getSize().getHeight() != height) {
                        config.setSize(new Size(config.getSize().getWidth(), height));
                        TscStorage.savePrinterConfig(config);
                    }
                }
            }
        });
        heightEt.setText(String.format(Locale.getDefault(), "%d", config.getSize().getHeight()));
        gapEt = findViewById(R.id.gapEt);
        // The gap is a plain int, saved under the same focus, empty and changed-value rules as
        // width and height.
        gapEt.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                if (!TextUtils.isEmpty(gapEt.getText())) {
                    int gap = Integer.parseInt(gapEt.getText().toString());
                    if (config.getGap() != gap) {
                        config.setGap(gap);
                        TscStorage.savePrinterConfig(config);
                    }
                }
            }
        });
        gapEt.setText(String.format(Locale.getDefault(), "%d", config.getGap()));

        // шрифты
        ArrayAdapter<String> fontsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, TscPrinterFont.fonts());
        Spinner fontsSp = findViewById(R.id.fontsSp);
        fontsSp.setAdapter(fontsAdapter);
        // The stored font's ordinal is used as the spinner position, and a selection maps back
        // through the title at that position, so fonts() must list titles in enum order.
        fontsSp.setSelection(config.getFont().ordinal());
        fontsSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TscPrinterFont font = TscPrinterFont.fromTitle(TscPrinterFont.fonts()[position]);
                // The initial setSelection can fire this callback with the stored font; the
                // comparison skips that redundant save.
                if (config.getFont() != font) {
                    config.setFont(font);
                    TscStorage.savePrinterConfig(config);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Loaded once; the on-screen lines and the USB print both use this instance.
        TiResult result = TiResultStorage.getResult();
        printBtn = findViewById(R.id.printBtn);
        printBtn.setEnabled(false);
        printBtn.setOnClickListener(v -> print(config, result));

        initBle(config, result);

        ((TextView) findViewById(R.id.line2Tv)).setText(getString(R.string.print_line2, getCarNumber(result)));
        // A missing inspection time is filled with now before it is formatted; the USB print uses
        // this same object, so it prints the same time.
        if (result.getInspectionTime() == null) {
            result.setInspectionTime(System.currentTimeMillis());
        }
        ((TextView) findViewById(R.id.line3Tv)).setText(getString(R.string.print_line3, result.formatInspectionTime()));
        ((TextView) findViewById(R.id.line4Tv)).setText(getString(R.string.print_line4, result.getMasterLastName() + " " +result.getMasterFirstName()));
        ((TextView) findViewById(R.id.line5Tv)).setText(getString(R.string.print_line5, result.getFingerprint().replaceAll(":", "")));

        // Picks up a printer already plugged in when the screen opens.
        attachDevice();
    }

    /**
     * Only publishes or clears the static binder; nothing here waits for it.
     */
    ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            binder = null;

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (IMyBinder) service;
            Log.d(TAG, "onServiceConnected");
        }



    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any open Bluetooth port before the service is unbound, if the service is connected.
        if (binder != null) binder.disconnectCurrentPort(new UiExecute() {
            @Override
            public void onsucess() {


            }

            @Override
            public void onfailed() {

            }
        });
        unbindService(conn);
    }

    /**
     * On connection the label is sent first, then the state command is written, and only if that
     * write succeeds does reading data from the printer start. A failed connect clears
     * beforePrintConnect, so the next setBluetooth opens the device list.
     */
    private void connectBle(String bleAddress) {
        binder.connectBtPort(bleAddress, new UiExecute() {
            @Override
            public void onsucess() {
                toast("Успешно подключились");
                // printByBle also clears beforePrintConnect, so later Bluetooth setup shows the
                // device list again.
                printByBle();
                binder.write(DataForSendToPrinterPos80.openOrCloseAutoReturnPrintState(0x1f), new UiExecute() {
                    @Override
                    public void onsucess() {
                        binder.acceptdatafromprinter(new UiExecute() {
                            @Override
                            public void onsucess() {

                            }

                            @Override
                            public void onfailed() {
                                // A failure to start reading printer data is reported with the
                                // same connection-failed message.
                                toast("Подключение не удалось!");
                            }
                        });
                    }

                    @Override
                    public void onfailed() {

                    }
                });
            }

            @Override
            public void onfailed() {
                beforePrintConnect = false;
                toast("Подключение не удалось!");
            }
        });
    }

    /**
     * The connect button calls setBluetooth with beforePrintConnect false, so it ends in the
     * device list unless a print is pending.
     */
    private void initBle(PrinterConfig config, TiResult result) {
        bleConnectBtn = findViewById(R.id.bleConnectBtn);
        bleConnectBtn.setOnClickListener(v -> setBluetooth());

        bleDeviceDialog = new BleDeviceDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent); //must store the new intent unless getIntent() will return the old one
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An expired session leaves for MainActivity through ViewUtils.startClearScreen and skips
        // all USB setup, including the receiver, which onPause tolerates.
        if (!TokenManager.getInstance().isSessionValid()) {
            ViewUtils.startClearScreen(this, MainActivity.class);
            return;
        }
        if (mUsbManager == null) {
            mUsbManager = (UsbManager)this.getSystemService(Context.USB_SERVICE);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered on every resume and unregistered in onPause; the receiver is kept in
        // deviceDetachedReceiver so onPause can find it.
        registerReceiver(createDeviceDetachedReceiver(), filter);
        Intent intent = getIntent();
        // When a USB attach intent started or re-delivered this activity, its device becomes
        // current even if updateUsbDevice does not accept its vendor id.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            Log.d(TAG, "attached onResume " + device);
            updateUsbDevice(device);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume may return before registering the receiver
        if (deviceDetachedReceiver != null) {
            unregisterReceiver(deviceDetachedReceiver);
            deviceDetachedReceiver = null;
        }
    }

    /**
     * Walks the attached USB devices and keeps the first one updateUsbDevice accepts, then asks
     * the user for permission to use it. device is not reset before the loop, so an earlier device
     * stays current when none matches.
     */
    private void attachDevice() {
        if (mUsbManager == null) {
            mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        }

        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        Log.d("Detect ", deviceList.size() + " USB device(s) found");
        for (UsbDevice d : deviceList.values()) {
            boolean detected = updateUsbDevice(d);
            if (detected) {
                device = d;
                break;
            }
        }
        if (device != null) {
            // FLAG_ONE_SHOT lets this PendingIntent be used once, so each call builds a new one.
            PendingIntent mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_ONE_SHOT);
            if (mUsbManager == null) {
                mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
            }
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    /**
     * Accepts a device only when its vendor id equals TscPrinter.VENDOR_ID and records it as a USB
     * printer. Returns true for any match, whether or not storage took the printer, so the caller
     * treats it as found either way.
     */
    private boolean updateUsbDevice(UsbDevice d) {
        if (d != null && d.getVendorId() == TscPrinter.VENDOR_ID) {
            toast("К USB подключен Tsc Printer");
            TscPrinter printer = new TscPrinter();
            // The address of a USB printer is the vendor id as decimal text, so every matching USB
            // device gets the same address.
            printer.setAddress("" + TscPrinter.VENDOR_ID);
            // The product name is preferred; an empty or null one falls back to the system device
            // name.
            printer.setTitle(TextUtils.isEmpty(d.getProductName()) ? d.getDeviceName() : d.getProductName());
            printer.setPrinterType(PrinterType.USB);
            // A new adapter is built from storage only when the save reports true; replacing the
            // adapter resets the spinner selection.
            if (TscStorage.savePrinter(printer) && printersSp != null) {
                adapter = new PrinterSpinnerAdapter(this, android.R.layout.simple_spinner_item, TscStorage.getPrinters());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                printersSp.setAdapter(adapter);
            }
            return true;
        }
        return false;
    }

    private void print(PrinterConfig config, TiResult result) {
        // A size or gap field that still has focus saves its value first.
        widthEt.clearFocus();
        heightEt.clearFocus();
        gapEt.clearFocus();
        // The selected item is cast to TscPrinter; printing is only enabled after a selection is
        // made.
        if (((TscPrinter)printersSp.getSelectedItem()).getPrinterType() == PrinterType.BLUETOOTH) {
            beforePrintConnect = true;
            setBluetooth();
        } else {
            printTscUsb(config, result);
        }
    }

    /**
     * Sends SIZE, GAP and CLS, then the text lines, then PRINT 1 for one copy, each ending in
     * CRLF. A 58 by 40 config with gap 2 gives SIZE 58 mm,40 mm and GAP 2 mm,0 mm. With no USB
     * device it only shows a message.
     */
    private void printTscUsb(PrinterConfig config, TiResult result) {
        if (mUsbManager == null) {
            mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        }
        if (device == null) {
            toast("USB принтер не подключен!");
            return;
        }
        TscUSB.openport(mUsbManager, device);
        String command = "SIZE " + config.getSize().getWidth() + " mm," + config.getSize().getHeight() + " mm\r\n";
        Log.d(TAG, "command: " + command);
        TscUSB.sendcommand(command);
        command = "GAP " + config.getGap() + " mm,0 mm\r\n";
        Log.d(TAG, "command: " + command);
        TscUSB.sendcommand(command);
        command = "CLS\r\n";
        Log.d(TAG, "command: " + command);
        TscUSB.sendcommand(command);
        finalVariant(config, result);
        command = "PRINT 1\r\n";
        Log.d(TAG, "command: " + command);
        TscUSB.sendcommand(command);
        TscUSB.closeport(3000);
    }

    /**
     * Sends six TEXT commands at x 10, with y starting at 20 and rising by 30 per line. The font
     * is the enum ordinal plus one, followed by rotation 0 and scale 1 by 1: ordinal 0 yields TEXT
     * 10,20,"1",0,1,1,"text".
     */
    private void finalVariant(PrinterConfig config, TiResult result) {
        String command;
        String font = (config.getFont().ordinal()+ 1) + "\",0,1,1,\"";

        GlobalApplication.getSharedPreferences();

        command = "TEXT 10,20,\"" + font + getString(R.string.print_line1) + "\"\r\n";
        Log.d(TAG, "command: " + command);
        TscUSB.sendcommand(command);
        command = "TEXT 10,50,\"" + font + getString(R.string.print_line2, getCarNumber(result)) + "\"\r\n";
        Log.d(TAG, "command: " + command);
        TscUSB.sendcommand(command);
        command = "TEXT 10,80,\"" + font + getString(R.string.print_line3, result.formatInspectionTime()) + "\"\r\n";
        Log.d(TAG, "command: " + command);
        TscUSB.sendcommand(command);
        command = "TEXT 10,110,\"" + font + getString(R.string.print_line4, result.getMasterLastName() + " " +result.getMasterFirstName()) + "\"\r\n";
        Log.d(TAG, "command: " + command);
        TscUSB.sendcommand(command);
        // Line five is printed with an empty argument, and the fingerprint goes on its own line at
        // y 170, while the screen shows it inside line five.
        command = "TEXT 10,140,\"" + font + getString(R.string.print_line5, "") + "\"\r\n";
        Log.d(TAG, "command: " + command);
        TscUSB.sendcommand(command);
        command = "TEXT 10,170,\"" + font + result.getFingerprint().replaceAll(":", "") + "\"\r\n";
        Log.d(TAG, "command: " + command);
        TscUSB.sendcommand(command);
    }

    /**
     * Falls back to the fixed number from preferences when the result's car number is null or
     * empty.
     */
    private String getCarNumber(TiResult result) {
        if (!TextUtils.isEmpty(result.getCarNumber())) {
            return result.getCarNumber();
        } else {
            return PrefsUtils.getString(MainActivity.KEY_FIXED_NUMBER);
        }
    }

    /**
     * Each call replaces the stored receiver with a new one, so only the latest registration can
     * be undone in onPause.
     */
    private BroadcastReceiver createDeviceDetachedReceiver() {
        deviceDetachedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "deAttached onReceive: " + intent);
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    // Any detach clears device, even for a device that is not the printer;
                    // attachDevice then rescans and asks permission again for a printer still
                    // attached.
                    device = null;
                    attachDevice();
                }
            }
        };
        return deviceDetachedReceiver;
    }

    /**
     * Without a Bluetooth adapter it only shows a message. A disabled adapter triggers the system
     * enable request, and onActivityResult continues the same branch once it is answered.
     */
    public void setBluetooth() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            toast("Этот девайс не поддерживает Bluetooth!");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, ENABLE_BT_REQUEST);
        } else {
            if (beforePrintConnect) {
                connectBle(((TscPrinter)printersSp.getSelectedItem()).getAddress());
            } else {
                showBluetoothList();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ENABLE_BT_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (beforePrintConnect) {
                    connectBle(((TscPrinter)printersSp.getSelectedItem()).getAddress());
                } else {
                    showBluetoothList();
                }
            } else if (resultCode == RESULT_CANCELED) {
                beforePrintConnect = false;
                toast("Приложению требуется включить bluetooth");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The chosen device is stored as a Bluetooth printer and the spinner is rebuilt; nothing is
     * connected or printed here.
     */
    private void showBluetoothList() {
        // The lambda parameter device is a BluetoothDevice and shadows the USB device field.
        bleDeviceDialog.showForResult(getSupportFragmentManager(), device -> {
            Log.d(TAG, "device choose: " + device.getName());
            blDevice = device;
            bleDeviceDialog.dismiss();
            TscPrinter printer = new TscPrinter();
            printer.setAddress(blDevice.getAddress());
            printer.setTitle(blDevice.getName());
            printer.setPrinterType(PrinterType.BLUETOOTH);
            if (TscStorage.savePrinter(printer)) {
                adapter = new PrinterSpinnerAdapter(this, android.R.layout.simple_spinner_item, TscStorage.getPrinters());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                printersSp.setAdapter(adapter);
            }
        }, bluetoothAdapter);
    }

    /**
     * Builds the label inside processDataBeforeSend and reloads the config and result from storage
     * instead of using the instances from onCreate.
     */
    private void printByBle() {
        beforePrintConnect = false;

        toast("Печать....");
        binder.writeDataByYouself(new UiExecute() {
            @Override
            public void onsucess() {


            }

            @Override
            public void onfailed() {

            }
        }, new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                PrinterConfig config = TscStorage.getPrinterConfig();
                TiResult result = TiResultStorage.getResult();
                // Text is encoded as cp1251 and the printer is told code page 1251, so both
                // settings must change together.
                DataForSendToPrinterTSC.setCharsetName("cp1251");
                // Unlike the USB path, no GAP command is sent; the sequence is size, clear, code
                // page, six text lines and print one copy, with the same coordinates and font
                // number as finalVariant.
                byte[] sizeBymm = DataForSendToPrinterTSC.sizeBymm(config.getSize().getWidth(), config.getSize().getHeight());
                byte[] cls = DataForSendToPrinterTSC.cls();
                byte[] codePage = DataForSendToPrinterTSC.codePage("1251");
                int fontOrdinal = config.getFont().ordinal() + 1;
                byte[] textLine1 = DataForSendToPrinterTSC.text(10, 20, "" + fontOrdinal, 0, 1, 1, getString(R.string.print_line1));
                byte[] textLine2 = DataForSendToPrinterTSC.text(10, 50, "" + fontOrdinal, 0, 1, 1, getString(R.string.print_line2, getCarNumber(result)));
                byte[] textLine3 = DataForSendToPrinterTSC.text(10, 80, "" + fontOrdinal, 0, 1, 1, getString(R.string.print_line3, result.formatInspectionTime()));
                byte[] textLine4 = DataForSendToPrinterTSC.text(10, 110, "" + fontOrdinal, 0, 1, 1, getString(R.string.print_line4, result.getMasterLastName() + " " + result.getMasterFirstName()));
                byte[] textLine5 = DataForSendToPrinterTSC.text(10, 140, "" + fontOrdinal, 0, 1, 1, getString(R.string.print_line5, ""));
                byte[] fingerprint = DataForSendToPrinterTSC.text(10, 170, "" + fontOrdinal, 0, 1, 1, result.getFingerprint().replaceAll(":", ""));
                byte[] print = DataForSendToPrinterTSC.print(1);
                // The pieces are chained through byteMerger in command order, and the resulting
                // single array is the list's only entry.
                byte[] bytes = StringUtils.byteMerger(sizeBymm, cls);
                bytes = StringUtils.byteMerger(bytes, codePage);
                bytes = StringUtils.byteMerger(bytes, textLine1);
                bytes = StringUtils.byteMerger(bytes, textLine2);
                bytes = StringUtils.byteMerger(bytes, textLine3);
                bytes = StringUtils.byteMerger(bytes, textLine4);
                bytes = StringUtils.byteMerger(bytes, textLine5);
                bytes = StringUtils.byteMerger(bytes, fingerprint);
                bytes = StringUtils.byteMerger(bytes, print);
                List<byte[]> data = new ArrayList<>();
                data.add(bytes);
                return data;
            }


        });
    }

    /**
     * Posts through runOnUiThread, so it can be called from any thread, including the printer
     * callbacks.
     */
    private void toast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }
}
