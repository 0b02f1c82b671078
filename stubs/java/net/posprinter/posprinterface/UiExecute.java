/*
 * Stand-in for the Xprinter (net.posprinter) SDK, a device SDK that no registry serves: only the
 * members this app calls, writing the printer bytes over a Bluetooth RFCOMM socket.
 */
package net.posprinter.posprinterface;

/** The outcome of a printer call, on the main thread. */
public interface UiExecute {

    void onsucess();

    void onfailed();
}
