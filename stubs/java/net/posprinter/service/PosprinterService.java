/*
 * Stand-in for the Xprinter (net.posprinter) SDK, a device SDK that no registry serves: only the
 * members this app calls, writing the printer bytes over a Bluetooth RFCOMM socket.
 */
package net.posprinter.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.UiExecute;

/** A bound service that keeps one RFCOMM socket to a Bluetooth printer. */
@SuppressLint("MissingPermission")
public class PosprinterService extends Service {

    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothSocket socket;

    private interface Io {
        void run() throws IOException;
    }

    private void run(UiExecute execute, Io io) {
        executor.execute(() -> {
            try {
                io.run();
                main.post(execute::onsucess);
            } catch (IOException | RuntimeException e) {
                main.post(execute::onfailed);
            }
        });
    }

    private final IMyBinder binder = new PrinterBinder();

    private class PrinterBinder extends Binder implements IMyBinder {

        @Override
        public void connectBtPort(String address, UiExecute execute) {
            run(execute, () -> {
                closeSocket();
                BluetoothSocket s = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                        .createRfcommSocketToServiceRecord(SERIAL_PORT);
                s.connect();
                socket = s;
            });
        }

        @Override
        public void disconnectCurrentPort(UiExecute execute) {
            run(execute, PosprinterService.this::closeSocket);
        }

        @Override
        public void write(byte[] data, UiExecute execute) {
            run(execute, () -> send(data));
        }

        @Override
        public void writeDataByYouself(UiExecute execute, ProcessData processData) {
            run(execute, () -> {
                for (byte[] data : processData.processDataBeforeSend()) send(data);
            });
        }

        @Override
        public void acceptdatafromprinter(UiExecute execute) {
            // In this stub the call only checks that a socket exists and opens its input stream,
            // reading no bytes, so onsucess fires at once; the SDK's method keeps listening for
            // data the printer sends back.
            run(execute, () -> {
                if (socket == null) throw new IOException("Нет соединения");
                socket.getInputStream();
            });
        }
    }

    private void send(byte[] data) throws IOException {
        if (socket == null) throw new IOException("Нет соединения");
        socket.getOutputStream().write(data);
        socket.getOutputStream().flush();
    }

    private void closeSocket() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return (IBinder) binder;
    }
}
