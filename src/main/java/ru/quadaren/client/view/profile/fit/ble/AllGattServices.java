/*
 * Maps service UUID strings to display names for the device list, with the caller's fallback for
 * UUIDs it doesn't know. The table is filled once, when the class loads.
 */
package ru.quadaren.client.view.profile.fit.ble;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the GATT services the app meets: the standard ones and the band's own (TestBle).
 */
public class AllGattServices {

    /**
     * Keys are stored lowercase, matching what lookup searches for.
     */
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("00001800-0000-1000-8000-00805f9b34fb", "Generic Access");
        NAMES.put("00001801-0000-1000-8000-00805f9b34fb", "Generic Attribute");
        NAMES.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information");
        NAMES.put("0000180d-0000-1000-8000-00805f9b34fb", "Heart Rate");
        NAMES.put("0000180f-0000-1000-8000-00805f9b34fb", "Battery Service");
        NAMES.put("00001810-0000-1000-8000-00805f9b34fb", "Blood Pressure");
        NAMES.put(TestBle.SYS_UUID.toString(), "Управление браслетом");
        NAMES.put(TestBle.ECG_UUID.toString(), "ЭКГ");
        NAMES.put(TestBle.PPG_UUID.toString(), "Пульсовая волна");
        NAMES.put(TestBle.DYSCAV_UUID.toString(), "Давление");
    }

    public static String lookup(String uuid, String defaultName) {
        // Case is ignored: the input is lowercased first. An unknown UUID returns defaultName
        // unchanged, even when that is null.
        String name = NAMES.get(uuid.toLowerCase());
        return name == null ? defaultName : name;
    }
}
