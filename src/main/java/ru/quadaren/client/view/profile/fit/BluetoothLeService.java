/*
 * Connects to one BLE device by address and keeps a single open BluetoothGatt, which every command
 * uses. The callback drives the sequence. On connect it broadcasts and starts service discovery.
 * Once discovery succeeds it turns on heart-rate notifications and broadcasts again. Each later
 * notification is turned into a data broadcast with the value in EXTRA_DATA. Clients bind through
 * LocalBinder and must call initialize before connect. Measuring commands only work after
 * discovery has found the command service; before that they are logged and dropped.
 */
package ru.quadaren.client.view.profile.fit;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.quadaren.client.view.profile.fit.ble.BleResultParser;
import ru.quadaren.client.view.profile.fit.ble.TestBle;

/**
 * Talks to the band over GATT: connects, enables notifications, writes the measure commands, and
 * sends what the band reports as context broadcasts for FitFragment and ObdFragment.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {

    private static final String TAG = "TI24_BLE_SERVICE";

    /**
     * These action strings are the contract with the receivers; a receiver filters on exactly
     * these values.
     */
    public static final String ACTION_GATT_CONNECTED = "ru.quadaren.client.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "ru.quadaren.client.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "ru.quadaren.client.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_HEART_AVAILABLE = "ru.quadaren.client.ACTION_DATA_HEART_AVAILABLE";
    public static final String ACTION_DATA_PRESSURE_AVAILABLE = "ru.quadaren.client.ACTION_DATA_PRESSURE_AVAILABLE";
    public static final String EXTRA_DATA = "ru.quadaren.client.EXTRA_DATA";
    /** The standard Heart Rate Measurement characteristic, which carries the pulse. */
    private static final UUID HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Returned from every bind, so all clients share this one service instance and its GATT
     * connection.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connect and cleared by onUnbind. Every helper checks it for null.
     */
    private BluetoothGatt bluetoothGatt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only connected and disconnected states are handled. Intermediate states such as
            // connecting produce no broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // Discovery is started as soon as the link is up. Its outcome arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On a failed discovery no notifications are enabled and no discovered broadcast is
            // sent, so listeners keep waiting.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "onServicesDiscovered status " + status);
                return;
            }
            // Every service that carries the heart-rate characteristic gets notifications enabled,
            // not just the first. setCharacteristicNotification works on the bluetoothGatt field
            // rather than the gatt argument.
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic hr = service.getCharacteristic(HEART_RATE_MEASUREMENT);
                if (hr != null) setCharacteristicNotification(hr, true);
            }
            sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Data from the band's ECG characteristic is parsed by BleResultParser.parseHr and
            // sent under ACTION_DATA_PRESSURE_AVAILABLE.
            if (TestBle.ECG_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                sendBroadcast(new Intent(ACTION_DATA_PRESSURE_AVAILABLE)
                        .putExtra(EXTRA_DATA, BleResultParser.parseHr(characteristic)));
            } else if (HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
                byte[] value = characteristic.getValue();
                // Flags bit 0: the rate is a 16-bit value, else an 8-bit one.
                int pulse = (value[0] & 1) == 0 ? value[1] & 0xff : (value[1] & 0xff) | (value[2] & 0xff) << 8;
                // The pulse is sent as a String extra, not an int.
                sendBroadcast(new Intent(ACTION_DATA_HEART_AVAILABLE).putExtra(EXTRA_DATA, "" + pulse));
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing and dropping the GATT here means a later bind must call connect again before any
        // command works.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // A missing BluetoothManager and a device with no adapter both leave the adapter null, so
        // connect will then refuse.
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter != null;
    }

    public boolean connect(String address) {
        // Returns false without trying when initialize has not succeeded or no address is given.
        if (bluetoothAdapter == null || address == null) return false;
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // Any previous connection is closed first, so at most one GATT stays open.
        if (bluetoothGatt != null) bluetoothGatt.close();
        // autoConnect false asks for a direct connection now instead of waiting for the device to
        // appear.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        return bluetoothGatt != null;
    }

    /** The services found on the connected device. */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Before connect this is a new empty list. After connect it holds whatever discovery has
        // found so far.
        return bluetoothGatt == null ? new ArrayList<>() : bluetoothGatt.getServices();
    }

    /** Turns notifications on or off, locally and in the characteristic's 0x2902 descriptor. */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // The local switch controls delivery to onCharacteristicChanged. The descriptor write
        // tells the device itself to send or stop sending. A characteristic without that
        // descriptor only gets the local switch.
        if (bluetoothGatt == null || characteristic == null) return;
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(TestBle.NOTIFY_DESCRIPTOR_UUID);
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /** ECG notifications on, then the start command. */
    public void startMeasure() {
        // If the ECG service is not there, characteristic returns null and the notification call
        // does nothing, but the start command is still attempted.
        setCharacteristicNotification(characteristic(TestBle.ECG_UUID, TestBle.ECG_CHARACTERISTIC_UUID), true);
        writeCommand(BleResultParser.startMeasure());
    }

    public void stopMeasure() {
        writeCommand(BleResultParser.stopMeasure());
    }

    /**
     * The files give no find command. The init command is the one frame the band answers without
     * starting a measurement, so it is what makes the band show that it is there.
     */
    public void findDevice() {
        writeCommand(BleResultParser.getInitCommand());
    }

    private void writeCommand(byte[] command) {
        // All commands go to the same characteristic of the SYS_UUID service.
        BluetoothGattCharacteristic characteristic = characteristic(TestBle.SYS_UUID, TestBle.SYS_2_UUID);
        if (characteristic == null) {
            Log.w(TAG, "no command characteristic");
            return;
        }
        characteristic.setValue(command);
        // The result of the write arrives asynchronously; it is not checked here.
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Null when there is no connection, when the service was not discovered, or when the service
     * lacks the characteristic.
     */
    private BluetoothGattCharacteristic characteristic(UUID service, UUID characteristic) {
        if (bluetoothGatt == null) return null;
        BluetoothGattService gattService = bluetoothGatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(characteristic);
    }
}
