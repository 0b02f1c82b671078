/*
 * Stand-in for the Xprinter (net.posprinter) SDK, a device SDK that no registry serves: only the
 * members this app calls, writing the printer bytes over a Bluetooth RFCOMM socket.
 */
package net.posprinter.utils;

import java.nio.charset.Charset;

/** TSPL commands as bytes in the set charset. */
public final class DataForSendToPrinterTSC {

    private static Charset charset = Charset.forName("GBK");

    private DataForSendToPrinterTSC() {
    }

    public static void setCharsetName(String name) {
        charset = Charset.forName(name);
    }

    private static byte[] bytes(String command) {
        return command.getBytes(charset);
    }

    public static byte[] sizeBymm(double width, double height) {
        return bytes("SIZE " + (int) width + " mm," + (int) height + " mm\r\n");
    }

    public static byte[] cls() {
        return bytes("CLS\r\n");
    }

    public static byte[] codePage(String page) {
        return bytes("CODEPAGE " + page + "\r\n");
    }

    public static byte[] text(int x, int y, String font, int rotation, int xMultiplication, int yMultiplication, String content) {
        return bytes("TEXT " + x + "," + y + ",\"" + font + "\"," + rotation + "," + xMultiplication + ","
                + yMultiplication + ",\"" + content + "\"\r\n");
    }

    public static byte[] print(int copies) {
        return bytes("PRINT " + copies + "\r\n");
    }
}
