/*
 * Stand-in for the Xprinter (net.posprinter) SDK, a device SDK that no registry serves: only the
 * members this app calls, writing the printer bytes over a Bluetooth RFCOMM socket.
 */
package net.posprinter.posprinterface;

/** The printer service's binder. */
public interface IMyBinder {

    void connectBtPort(String address, UiExecute execute);

    void disconnectCurrentPort(UiExecute execute);

    void write(byte[] data, UiExecute execute);

    void writeDataByYouself(UiExecute execute, ProcessData processData);

    void acceptdatafromprinter(UiExecute execute);
}
