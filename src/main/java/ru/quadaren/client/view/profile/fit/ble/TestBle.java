/*
 * Holds the GATT UUIDs the BLE code looks up: services paired with their data or control
 * characteristics, plus the descriptor used to switch notifications on. All use the Bluetooth base
 * UUID form and differ only in the first group.
 */
package ru.quadaren.client.view.profile.fit.ble;

import java.util.UUID;

public class TestBle {
    public static final UUID ECG_UUID = UUID.fromString("00003e01-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor.
     */
    public final static UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID SYS_UUID = UUID.fromString("00000001-0000-1000-8000-00805f9b34fb");
    public static final UUID SYS_2_UUID = UUID.fromString("00000002-0000-1000-8000-00805f9b34fb");
    public static final UUID SYS_3_UUID = UUID.fromString("00000003-0000-1000-8000-00805f9b34fb");

    public static final UUID ECG_CHARACTERISTIC_UUID = UUID.fromString("00003e03-0000-1000-8000-00805f9b34fb");
    public static final UUID PPG_UUID = UUID.fromString("00002c01-0000-1000-8000-00805f9b34fb");
    public static final UUID PPG_CONTROL_UUID = UUID.fromString("00002c03-0000-1000-8000-00805f9b34fb");
    public static final UUID DYSCAV_UUID = UUID.fromString("00003d01-0000-1000-8000-00805f9b34fb");
    public static final UUID DYSCAV_CONTROL_UUID = UUID.fromString("00003d02-0000-1000-8000-00805f9b34fb");
}
