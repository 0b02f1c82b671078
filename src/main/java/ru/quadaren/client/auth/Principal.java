package ru.quadaren.client.auth;

/**
 * The login and password a session was opened with.
 */
public class Principal {

    private final String login;
    private final String psw;

    public Principal(String login, String psw) {
        this.login = login;
        this.psw = psw;
    }
}
