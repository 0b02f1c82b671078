package ru.quadaren.client.auth;

/**
 * The refresh token is missing, expired or refused: the user must log in again.
 */
public class SessionExpiredException extends Exception {

    public SessionExpiredException(String message) {
        super(message);
    }
}
