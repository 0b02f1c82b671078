/*
 * Builds fixed byte commands for a BLE device and converts its readings: parseHr unpacks a
 * characteristic value into nine 16-bit samples, and parsePressure maps the last sample of a list
 * through ppgToPressureBottom and ppgToPressureTop, which share the calibration constants below.
 */
package ru.quadaren.client.view.profile.fit.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Pair;

import java.util.List;

import ru.quadaren.client.GlobalApplication;

public class BleResultParser {
    public final static byte NO_ACCEPTABLE_AUTH_METHOD = (byte) 0xff;

    /**
     * The value must hold at least 18 bytes or the loop throws; byte pairs 0-1 through 16-17 fill
     * slots 0 to 8, and any further bytes are ignored.
     */
    public static int[] parseHr(BluetoothGattCharacteristic characteristic) {
        int[] hrArray = new int[9];
        byte[] ppgArray = characteristic.getValue();

        for (int i = 0; i < 18; i += 2)
            hrArray[i / 2] = parseHrHelper(new byte[]{ppgArray[i], ppgArray[i + 1]});

        return hrArray;
    }

    private static int parseHrHelper(byte[] array) {
        // Big-endian with a signed high byte, since only the low byte is masked: 0x01,0x2C gives
        // 300, while 0x80,0x00 gives -32768.
        return ((array[1] & 0xff) | array[0] << 8);
    }

    public static byte[] startMeasure() {
        byte array[] = new byte[14];
        int i = 0;
        array[i++] = (byte) 0xAB;
        array[i++] = 0;
        array[i++] = 0;
        array[i++] = 6;
        array[i++] = 0;
        array[i++] = 0;
        array[i++] = 0;
        array[i++] = 0;
        array[i++] = 1;
        array[i++] = 0;
        array[i++] = 25;
        array[i++] = 0;
        array[i++] = 1;
        array[i++] = 1;

        return array;
    }

    /**
     * Differs from startMeasure only in the last byte, 0 here instead of 1.
     */
    public static byte[] stopMeasure() {
        byte array[] = new byte[14];
        int i = 0;
        array[i++] = (byte) 0xAB;
        array[i++] = 0;
        array[i++] = 0;
        array[i++] = 6;
        array[i++] = 0;
        array[i++] = 0;
        array[i++] = 0;
        array[i++] = 0;
        array[i++] = 1;
        array[i++] = 0;
        array[i++] = 25;
        array[i++] = 0;
        array[i++] = 1;
        array[i++] = 0;

        return array;
    }

    /**
     * An empty list throws IndexOutOfBoundsException; the pair holds diastolic first, systolic
     * second.
     */
    public static Pair<String, String> parsePressure(List<Integer> arrayList) {
        GlobalApplication.log(">> parsePressure: " + arrayList);

        // only the last sample is used for both values
        int last = arrayList.get(arrayList.size() - 1);

        String diastString = String.valueOf(ppgToPressureBottom(last, bottomCalibr, topCalibr));
        String sysString = String.valueOf(ppgToPressureTop(last, bottomCalibr, topCalibr));
        Pair<String, String> pair = new Pair<>(diastString, sysString);

        GlobalApplication.log("<< parsePressure: " + pair);
        return pair;
    }

    public static byte[] getInitCommand() {
        byte array[] = new byte[13];
        int i = 0;
        array[i++] = (byte) 0xAB;
        array[i++] = 0;
        array[i++] = 0;
        array[i++] = 5;
        array[i++] = 0;
        array[i++] = 0;
        array[i++] = 0;
        array[i++] = 0;
        array[i++] = 1;
        array[i++] = 0;
        array[i++] = 24;
        // Index 12 is never written and keeps Java's default 0.
        array[i] = 0;
        return array;
    }

    private static final int topCalibr = 120;
    private static final int bottomCalibr = 70;

    //Для градуировки устройства
    public static int ppgToPressureBottom(int sample, int bottomCalibr, int topCalibr) {
        if (sample == 0) {
            return 0;
        }
        // Scales the ppgToPressureTop result by 0.4/0.62: with the default calibration, 136
        // becomes 87 and 120 becomes 77.
        return (int) (((int) ((5.12 + sample * 0.0318) / 0.05852) - (int) ((5.12 + bottomCalibr * 0.0318) / 0.05852) + topCalibr) * 0.4 / 0.62);
    }


    public static int ppgToPressureTop(int sample, int bottomCalibr, int topCalibr) {
        if (sample == 0) {
            return 0;
        }
        // Both terms are truncated before subtracting, so a sample equal to bottomCalibr yields
        // exactly topCalibr; with 70 and 120, sample 100 gives 141 - 125 + 120 = 136.
        return (int) ((5.12 + sample * 0.0318) / 0.05852) - (int) ((5.12 + bottomCalibr * 0.0318) / 0.05852) + topCalibr;
    }
}
