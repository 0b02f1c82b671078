/*
 * Stand-in for the TSC label printer's USB SDK (a device's SDK that no registry serves): opens the
 * printer and writes TSPL commands to its bulk OUT endpoint.
 */
package com.example.tscdll;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.charset.Charset;

public class TSCUSBActivity {

    private static final int TIMEOUT = 3000;

    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint out;

    public String openport(UsbManager manager, UsbDevice device) {
        if (manager == null || device == null) return "-1";
        for (int i = 0; i < device.getInterfaceCount() && out == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
                UsbEndpoint endpoint = candidate.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbInterface = candidate;
                    out = endpoint;
                    break;
                }
            }
        }
        connection = manager.openDevice(device);
        if (connection == null) return "-1";
        if (usbInterface != null) connection.claimInterface(usbInterface, true);
        return "1";
    }

    public String sendcommand(String command) {
        if (connection == null) return "-1";
        byte[] bytes = command.getBytes(Charset.forName("cp1251"));
        return "" + connection.bulkTransfer(out, bytes, bytes.length, TIMEOUT);
    }

    public String closeport(int timeout) {
        if (connection != null) {
            if (usbInterface != null) connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
        out = null;
        usbInterface = null;
        return "1";
    }
}
