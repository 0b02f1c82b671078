/*
 * Shows a screen that lets the user pick a Bluetooth LE device, connect to it through a bound
 * BluetoothLeService, and start or stop measurements whose pulse and analysis results are written
 * to the text views. The service reference arrives asynchronously through mServiceConnection after
 * onCreateView binds, and stays null until then and after onDestroy. Device choice runs
 * chooseBluetoothDevice, then an enable-Bluetooth request if needed, then continueBluetooth, and
 * finally connect. Raw ECG samples pass through ecgMeasure, which filters them and feeds AnaPara,
 * and the analysis reports back through UiHandler on the UI thread.
 */
package ru.quadaren.client.view.profile.fit;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.fit.AnaPara;
import ru.quadaren.client.fit.Constants;
import ru.quadaren.client.fit.ECGFilter;
import ru.quadaren.client.fit.MeasureBroadcastReceiver;
import ru.quadaren.client.fit.UiHandler;
import ru.quadaren.client.view.ble.BleDeviceDialog;
import ru.quadaren.client.view.profile.ObdModel;
import ru.quadaren.client.view.profile.fit.ble.AllGattCharacteristics;
import ru.quadaren.client.view.profile.fit.ble.AllGattServices;
import ru.lornelix.client.R;

public class FitFragment extends Fragment {
    public TextView pulseTv;
    public TextView healthIndexTv;
    public TextView pressureTv;
    public TextView measureStatusTv;
    public TextView fatigueTv;
    public TextView physAndMentLoadTv;
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    private static final String PARAM_START = "param_start";
    private static final String TAG = "TI24_FRAG_FIT";

    private static final int ENABLE_BT_REQUEST = 1;

    public Button chooseBtn;
    public TextView deviceTv;
    public Button measureBtn;

    public Button findDeviceBtn;

    private BluetoothDevice device;
    private BluetoothAdapter bluetoothAdapter;
    private BleDeviceDialog bleDeviceDialog;

    private BluetoothLeService bluetoothLeService;

    //Timer
    private Timer timer;

    public int pulse;
    //Whether a measurement is currently running
    public boolean measureWork = false;

    public int calibrationHeart = 70;

    public int calibrationPressure = 120;

    /**
     * Registered in onResume and unregistered in onPause with the filter from
     * makeGattUpdateIntentFilter, so it only receives broadcasts while the fragment is resumed.
     */
    MeasureBroadcastReceiver receiver = new MeasureBroadcastReceiver(this);

    public static FitFragment newInstance() {
        return new FitFragment();
    }

    private boolean binded = false;

    private final List<BluetoothGattCharacteristic> characteristics =
            new ArrayList<BluetoothGattCharacteristic>();

    private final ArrayList<ObdModel> models = new ArrayList<>();

    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";

    /**
     * Fills bluetoothLeService once the bind from onCreateView completes; binded becomes true even
     * when initialize fails, so it records only that the binding exists.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.d(TAG, ">> onServiceConnected");
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).
                    getService();
            if (!bluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                toast("Немогу подключится к Bluetooth");
            }

            binded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(TAG, ">> onServiceDisconnected");
            bluetoothLeService = null;
            binded = false;
        }
    };

    /**
     * Must run only after onCreateView has created anaPara and handler. The raw value is scaled by
     * 3300 / 1.638E06 * 64, so i = 8190 gives 8190 * 3300 = 27,027,000, divided by 1,638,000 is
     * 16.5, times 64 is 1056.0. That value then goes through the pre-filter, filter and
     * post-filter stages, and the float cast rounds it to float precision. The result is a
     * vertical plot coordinate: zero sits at half of plotHeight, and positive samples move upward.
     */
    public double ecgMeasure(int i) {
        GlobalApplication.log(">> ecgMeasure i: " + i);
        double b = (float) ECGFilter.postFilter(ECGFilter.filter(ECGFilter.preFilter(i * 3300.0 / 1.638E06 * 64.0)));
        GlobalApplication.log("ecgMeasure c: " + b);
        anaPara.addSample(b);
        ECGFilter.analyze(anaPara, handler);
        return (Constants.plotHeight / 2.0F - b * Constants.plotHeight * Constants.plotScale);
    }


    @Override
    public void onDestroyView() {
        // Drops pending UiHandler messages so analysis results posted after the views are gone are
        // not delivered to them.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private UiHandler handler;
    private AnaPara anaPara;


    /**
     * Requires the service to be bound and hrCharacteristic to be set by formatGattServices;
     * notifications are enabled before the measurement starts.
     */
    private void readHRdata() {
        bluetoothLeService.setCharacteristicNotification(hrCharacteristic, true);
        bluetoothLeService.startMeasure();
    }

    private BluetoothGattCharacteristic hrCharacteristic;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing a null parent means the layout is inflated without container layout params.
        View parent = inflater.inflate(R.layout.fragment_fit, null);

        pulseTv = parent.findViewById(R.id.pulseTv);
        healthIndexTv = parent.findViewById(R.id.healthIndexTv);
        pressureTv = parent.findViewById(R.id.pressureTv);
        fatigueTv = parent.findViewById(R.id.fatigueTv);
        physAndMentLoadTv = parent.findViewById(R.id.physAndMentLoadTv);

        chooseBtn = parent.findViewById(R.id.chooseBtn);
        chooseBtn.setOnClickListener(v -> chooseBluetoothDevice());

        deviceTv = parent.findViewById(R.id.deviceTv);
        measureBtn = parent.findViewById(R.id.measureBtn);
        // Stays disabled until the services-discovered broadcast enables it, so measuring cannot
        // start before the device's services are known.
        measureBtn.setEnabled(false);
        measureBtn.setOnClickListener(v -> {
            // The button label itself holds the toggle state: a start label begins a measurement,
            // and any other label stops one.
            if (measureBtn.getText().toString().equals(getString(R.string.start_measure))) {
                measureBtn.setText(getString(R.string.stop_measure));
                bluetoothLeService.startMeasure();
                measureStatusTv.setText("Измерение запущенно");
                measureWork = true;
                // Sends message 1 to UiHandler when a measurement starts and message 0 when it
                // stops.
                handler.sendEmptyMessage(1);
            } else {
                measureBtn.setText(getString(R.string.start_measure));
                bluetoothLeService.stopMeasure();
                measureStatusTv.setText("Измерение остановленно");
                measureWork = false;
                handler.sendEmptyMessage(0);
            }
        });

        findDeviceBtn = parent.findViewById(R.id.findDeviceBtn);
        findDeviceBtn.setEnabled(false);
        findDeviceBtn.setOnClickListener(v -> {
            bluetoothLeService.findDevice();
        });

        measureStatusTv = parent.findViewById(R.id.measureStatusTv);

        bleDeviceDialog = new BleDeviceDialog();

        // Restores the start flag written by onSaveInstanceState, and only when the key is
        // present.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(PARAM_START)) {
                start = savedInstanceState.getBoolean(PARAM_START, false);
            }
        }


        Intent gattServiceIntent = new Intent(getContext(), BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the binding is released in
        // onDestroy.
        getContext().bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        handler = new UiHandler(this);
        anaPara = new AnaPara();

        return parent;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the answer to the enable request sent by chooseBluetoothDevice; only RESULT_OK
        // goes on to the device dialog.
        if (requestCode == ENABLE_BT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                continueBluetooth();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                toast("Приложению требуется включить bluetooth");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        requireContext().registerReceiver(receiver, makeGattUpdateIntentFilter());
        // Reconnects to a device chosen earlier, but only if the service is already bound by the
        // time the fragment resumes.
        if (bluetoothLeService != null && device != null) {
            final boolean result = bluetoothLeService.connect(device.getAddress());
            Log.d(TAG, "Connect request result=" + result);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        requireContext().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requireContext().unbindService(mServiceConnection);
        bluetoothLeService = null;
    }

    /**
     * Enables the given button only while the watched text is non-empty; the before and on-change
     * hooks do nothing.
     */
    static class TextWatcherImpl implements TextWatcher {

        private final Button chooseBtn;

        public TextWatcherImpl(Button chooseBtn) {
            this.chooseBtn = chooseBtn;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            chooseBtn.setEnabled(!TextUtils.isEmpty(editable));
        }
    }


    /**
     * Builds a readable listing of each service and its characteristics, using lookup names with a
     * fallback for unknown UUIDs. As a side effect, every characteristic is appended to the
     * characteristics field, which accumulates across calls. hrCharacteristic is set to the last
     * characteristic whose UUID equals uuid, and it is left unchanged when none match.
     */
    private String formatGattServices(List<BluetoothGattService> gattServices, UUID uuid) {
        StringBuilder sb = new StringBuilder();
        for (BluetoothGattService service : gattServices) {
            sb.append("Сервис: "
                    + AllGattServices.lookup(service.getUuid().toString(), "Неизвестно"));
            sb.append(GlobalApplication.LINE_SEPARATOR);
            sb.append("UUID: " + service.getUuid().toString());
            sb.append(GlobalApplication.LINE_SEPARATOR);
            sb.append("Характеристики: ");
            sb.append(GlobalApplication.LINE_SEPARATOR);
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic chara : characteristics) {
                this.characteristics.add(chara);

                if (chara.getUuid().equals(uuid)) {
                    hrCharacteristic = chara;
                }

                sb.append("Название: " + AllGattCharacteristics.lookup(chara.getUuid().toString(),
                        "Неизвестно"));
                sb.append(GlobalApplication.LINE_SEPARATOR);
                sb.append("UUID: " + chara.getUuid().toString());
                sb.append(GlobalApplication.LINE_SEPARATOR);
            }

            sb.append("***** end service ***** ");
            sb.append(GlobalApplication.LINE_SEPARATOR);
            sb.append(GlobalApplication.LINE_SEPARATOR);
        }

        return sb.toString();
    }

    /**
     * Tracks the connection state in mConnected, enables the measure button after service
     * discovery, and shows the heart value from EXTRA_DATA; any other action is ignored.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, ">> onReceive");
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.d(TAG, " onReceive ACTION_GATT_CONNECTED");
                mConnected = true;
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.d(TAG, " onReceive ACTION_GATT_DISCONNECTED");
                mConnected = false;
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.d(TAG, " onReceive ACTION_GATT_SERVICES_DISCOVERED");
                measureBtn.setEnabled(true);
            } else if (BluetoothLeService.ACTION_DATA_HEART_AVAILABLE.equals(action)) {
                Log.d(TAG, " onReceive ACTION_DATA_HEART_AVAILABLE");
                pulseTv.setText(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
            }
        }
    };

    public boolean mConnected = false;


    /**
     * Covers connect, disconnect, service discovery, heart data and pressure data broadcasts from
     * BluetoothLeService.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_HEART_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_PRESSURE_AVAILABLE);
        return intentFilter;
    }


    /**
     * Round-trips through the saved instance state under PARAM_START.
     */
    private boolean start = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(PARAM_START, start);
    }

    private void chooseBluetoothDevice() {

        final BluetoothManager bluetoothManager = ContextCompat.getSystemService(requireContext(),
                BluetoothManager.class);

        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            // Asks the system to enable Bluetooth when it is off. A null adapter also falls
            // through to continueBluetooth.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, ENABLE_BT_REQUEST);
            } else {
                continueBluetooth();
            }
        } else {
            toast("Этот девайс не поддерживает Bluetooth!");
        }
    }

    private void continueBluetooth() {
        // The dialog callback stores the chosen device and closes the dialog. It connects right
        // away if the service is bound; otherwise onResume connects later using the stored device.
        bleDeviceDialog.showForResult(getParentFragmentManager(), bluetoothDevice -> {
            Log.d(TAG, "device choose: " + bluetoothDevice.getName());
            deviceTv.setText(bluetoothDevice.getName());
            device = bluetoothDevice;
            bleDeviceDialog.dismiss();

            if (bluetoothLeService != null) {
                bluetoothLeService.connect(bluetoothDevice.getAddress());
            }

        }, bluetoothAdapter);
    }

    private void toast(String message) {
        // Skips the toast when the fragment is detached, and posts it to the UI thread because
        // callers such as the service connection may run elsewhere.
        if (isAdded()) {
            requireActivity().runOnUiThread(() ->
                    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show());
        }
    }
}
