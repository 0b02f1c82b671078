/*
 * Stand-in for the Xprinter (net.posprinter) SDK, a device SDK that no registry serves: only the
 * members this app calls, writing the printer bytes over a Bluetooth RFCOMM socket.
 */
package net.posprinter.utils;

/** ESC/POS commands. */
public final class DataForSendToPrinterPos80 {

    private DataForSendToPrinterPos80() {
    }

    /** GS a n: automatic status back on (n bits) or off (0). */
    public static byte[] openOrCloseAutoReturnPrintState(int n) {
        return new byte[]{0x1d, 0x61, (byte) n};
    }
}
