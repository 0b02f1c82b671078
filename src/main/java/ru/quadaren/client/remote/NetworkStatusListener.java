package ru.quadaren.client.remote;

/**
 * Слушатель состояния сети.
 * Активити подписывается на события путем переопределения метода для обработки события.
 */
public interface NetworkStatusListener {
    /**
     * Called only on a change. connect is true when the active network is connected.
     */
    void updateNetworkStatus(boolean connect);
}
