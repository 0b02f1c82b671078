package ru.quadaren.client.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.InetAddress;

/**
 * Слушатель состояния сети, сообщающий активити о состоянии сети.
 * Извещение отправляется только при изменении статуса доступности сети.
 */

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "TI24_NET_RECV";

    private final NetworkStatusListener listener;
    /**
     * Starts false. The first broadcast while a network is up therefore notifies the listener, but
     * a first broadcast with no network does not.
     */
    private boolean connect;

    /**
     * Конструктор.
     *
     * @param listener активити, которое будет получать извещения об изменении статуса соединения
     */
    public NetworkChangeReceiver(NetworkStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The listener hears only flips in availability. With a null listener, connect is never
        // updated and isConnect() stays false.
        if (listener != null && isConnect(context) != connect) {
            connect = isConnect(context);
            listener.updateNetworkStatus(connect);
        }
    }

    public boolean isConnect() {
        return connect;
    }

    /**
     * Проверка включен ли интернет на оборудовании.
     *
     * @return true - интернет есть и false - интернета нет
     */
    public static boolean isConnect(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no default network, which counts as offline.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }


    /**
     * Проверяет доступность интернета, разрешая имя google.com.
     */
    public static boolean isInternetAvailable() {
        try {
            // This is a blocking DNS lookup. On the main thread Android throws, and the catch
            // turns that into false.
            return !InetAddress.getByName("google.com").toString().isEmpty();
        } catch (Exception e) {
            Log.w(TAG, "offline", e);
            return false;
        }
    }

}
