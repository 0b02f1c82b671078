/*
 * Binds to BluetoothLeService when its view is built, lets the user pick a device in
 * BleDeviceDialog and asks the service to connect to it. The list is rebuilt when the service
 * broadcasts that GATT services were discovered: each service is followed by its characteristics,
 * indented, each paired with its UUID. The binding lasts from onCreateView until onDestroy, and
 * the receiver is registered only between onResume and onPause.
 */
package ru.quadaren.client.view.profile;

import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.lornelix.client.R;
import ru.quadaren.client.view.ble.BleDeviceDialog;
import ru.quadaren.client.view.profile.fit.BluetoothLeService;
import ru.quadaren.client.view.profile.fit.ble.AllGattCharacteristics;
import ru.quadaren.client.view.profile.fit.ble.AllGattServices;

/**
 * The OBD II screen: choose a Bluetooth device, connect, and list its GATT services and
 * characteristics by name.
 */
@SuppressLint("MissingPermission")
public class ObdFragment extends Fragment {

    private static final String TAG = "TI24_FRAG_OBD";

    /**
     * The adapter's backing list; the receiver refills it in place and then notifies the adapter.
     */
    private final ArrayList<ObdModel> models = new ArrayList<>();
    private ArrayAdapter<ObdModel> adapter;
    /**
     * Null until the bind completes and again after the service disconnects; the device callback
     * checks it before connecting.
     */
    private BluetoothLeService bluetoothLeService;
    private BleDeviceDialog bleDeviceDialog;
    private TextView deviceTv;

    public static ObdFragment newInstance() {
        return new ObdFragment();
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The service is initialized as soon as the binder hands it over.
            bluetoothLeService.initialize();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothLeService = null;
        }
    };

    private final BroadcastReceiver servicesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilt from scratch on each discovery broadcast, so rows from an earlier device
            // don't linger.
            models.clear();
            for (BluetoothGattService service : bluetoothLeService.getSupportedGattServices()) {
                String uuid = service.getUuid().toString();
                // lookup gets the UUID and a fallback label; the row keeps the UUID as its second
                // value.
                models.add(new ObdModel(AllGattServices.lookup(uuid, "Неизвестный сервис"), uuid));
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    String charUuid = characteristic.getUuid().toString();
                    // The two leading spaces indent each characteristic row under the service
                    // above it.
                    models.add(new ObdModel("  " + AllGattCharacteristics.lookup(charUuid, "Неизвестно"), charUuid));
                }
            }
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_obd, null);
        deviceTv = view.findViewById(R.id.deviceTv);
        ListView servicesLv = view.findViewById(R.id.servicesLv);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, models);
        servicesLv.setAdapter(adapter);
        bleDeviceDialog = new BleDeviceDialog();
        view.findViewById(R.id.chooseBtn).setOnClickListener(v -> {
            BluetoothManager manager = (BluetoothManager) requireContext().getSystemService(Context.BLUETOOTH_SERVICE);
            // Each tap reopens the same dialog instance with the adapter taken fresh from the
            // system BluetoothManager.
            bleDeviceDialog.showForResult(getParentFragmentManager(), device -> {
                // The dialog doesn't close itself on a pick, so it is dismissed here before the
                // device is shown and connected.
                bleDeviceDialog.dismiss();
                deviceTv.setText(device.getName() == null ? device.getAddress() : device.getName());
                if (bluetoothLeService != null) bluetoothLeService.connect(device.getAddress());
            }, manager.getAdapter());
        });
        // BIND_AUTO_CREATE starts the service if it isn't running; the binding is undone in
        // onDestroy.
        requireContext().bindService(new Intent(getContext(), BluetoothLeService.class), connection, Context.BIND_AUTO_CREATE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // fragment is in the foreground.
        requireContext().registerReceiver(servicesReceiver, new IntentFilter(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED));
    }

    @Override
    public void onPause() {
        super.onPause();
        requireContext().unregisterReceiver(servicesReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requireContext().unbindService(connection);
    }
}
