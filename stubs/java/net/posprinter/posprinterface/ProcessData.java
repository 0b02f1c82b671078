/*
 * Stand-in for the Xprinter (net.posprinter) SDK, a device SDK that no registry serves: only the
 * members this app calls, writing the printer bytes over a Bluetooth RFCOMM socket.
 */
package net.posprinter.posprinterface;

import java.util.List;

/** Builds the bytes to send, just before sending. */
public interface ProcessData {

    List<byte[]> processDataBeforeSend();
}
