/*
 * Checked exception for server-side failures with an optional status code, which stays 0 when no
 * status is given.
 */
package ru.quadaren.client.remote;

public class RemoteException extends Exception {

    private int status;

    public RemoteException(String mess) {
        super(mess);
    }

    public RemoteException(String mess, int status) {
        super(mess);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
