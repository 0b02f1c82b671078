/*
 * Maps characteristic UUID strings to display names for the device list, with the caller's
 * fallback for UUIDs it doesn't know. The table is filled once, when the class loads, and is only
 * read after that.
 */
package ru.quadaren.client.view.profile.fit.ble;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the GATT characteristics the app meets: the standard ones and the band's own (TestBle).
 */
public class AllGattCharacteristics {

    /**
     * Keys are lowercase. UUID.toString returns lowercase hex, so the TestBle entries match too.
     */
    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("00002a00-0000-1000-8000-00805f9b34fb", "Device Name");
        NAMES.put("00002a01-0000-1000-8000-00805f9b34fb", "Appearance");
        NAMES.put("00002a19-0000-1000-8000-00805f9b34fb", "Battery Level");
        NAMES.put("00002a24-0000-1000-8000-00805f9b34fb", "Model Number String");
        NAMES.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        NAMES.put("00002a37-0000-1000-8000-00805f9b34fb", "Heart Rate Measurement");
        NAMES.put("00002a35-0000-1000-8000-00805f9b34fb", "Blood Pressure Measurement");
        NAMES.put(TestBle.SYS_2_UUID.toString(), "Команды браслета");
        NAMES.put(TestBle.SYS_3_UUID.toString(), "Ответы браслета");
        NAMES.put(TestBle.ECG_CHARACTERISTIC_UUID.toString(), "Данные ЭКГ");
        NAMES.put(TestBle.PPG_CONTROL_UUID.toString(), "Управление пульсовой волной");
        NAMES.put(TestBle.DYSCAV_CONTROL_UUID.toString(), "Управление давлением");
    }

    public static String lookup(String uuid, String defaultName) {
        // The input is lowercased before the lookup, so "00002A19-0000-1000-8000-00805F9B34FB"
        // finds "Battery Level". A null uuid throws here.
        String name = NAMES.get(uuid.toLowerCase());
        return name == null ? defaultName : name;
    }
}
