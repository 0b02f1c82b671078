/*
 * Checked exception signalling that a request failed with no network connection.
 */
package ru.quadaren.client.remote;

public class OfflineException extends Exception {

    public OfflineException(String mess) {
        super(mess);
    }

}
