/*
 * Fills a list with the bonded devices first, then adds devices that a running discovery reports,
 * skipping repeats, and hands the tapped device to a listener. It must be opened through
 * showForResult, which sets the listener and the adapter that onCreateView reads. Discovery and
 * the receiver start in onCreateView and stop in onDestroyView, and a pick does not dismiss the
 * dialog.
 */
package ru.quadaren.client.view.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import ru.lornelix.client.R;

/**
 * Lists the Bluetooth adapter's bonded devices and the ones a scan finds; the listener gets the
 * device the user picks.
 */
@SuppressLint("MissingPermission")
public class BleDeviceDialog extends DialogFragment {

    public interface Listener {
        void onDeviceChosen(BluetoothDevice device);
    }

    private Listener listener;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Runs in step with titles: row i in the list view is devices.get(i), which the click handler
     * relies on.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> titles;

    private final BroadcastReceiver foundReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each ACTION_FOUND broadcast carries one device; add drops null and repeats.
            add(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
        }
    };

    public void showForResult(FragmentManager fragmentManager, Listener listener, BluetoothAdapter bluetoothAdapter) {
        this.listener = listener;
        this.bluetoothAdapter = bluetoothAdapter;
        show(fragmentManager, "BleDeviceDialog");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_ble_device, null);
        ListView devicesLv = view.findViewById(R.id.devicesLv);
        titles = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        devicesLv.setAdapter(titles);
        devicesLv.setOnItemClickListener((parent, item, position, id) -> listener.onDeviceChosen(devices.get(position)));
        // Cleared because this field outlives the view, so a recreated view starts without old
        // entries.
        devices.clear();
        // With no adapter the list stays empty and no receiver is registered, and onDestroyView
        // skips the unregister in the same case.
        if (bluetoothAdapter != null) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) add(device);
            requireContext().registerReceiver(foundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            bluetoothAdapter.startDiscovery();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
            requireContext().unregisterReceiver(foundReceiver);
        }
        super.onDestroyView();
    }

    private void add(BluetoothDevice device) {
        // contains relies on BluetoothDevice equality, which compares addresses, so a bonded
        // device that discovery reports again is listed once.
        if (device == null || devices.contains(device)) return;
        devices.add(device);
        titles.add(device.getName() == null ? device.getAddress() : device.getName() + " (" + device.getAddress() + ")");
    }
}
