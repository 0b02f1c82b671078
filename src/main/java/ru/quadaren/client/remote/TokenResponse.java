/*
 * Holds the access and refresh tokens with their lifetimes as plain mutable fields, read and
 * written through getters and setters with no checks.
 */
package ru.quadaren.client.remote;

/**
 * The token pair issued by the server; lifetimes are in seconds.
 */
public class TokenResponse {

    private String accessToken;
    private String refreshToken;
    /**
     * Seconds the access token stays valid; as a primitive it is 0 when never set.
     */
    private long expiresIn;
    /**
     * Seconds the refresh token stays valid, also 0 when never set.
     */
    private long refreshExpiresIn;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public long getRefreshExpiresIn() {
        return refreshExpiresIn;
    }

    public void setRefreshExpiresIn(long refreshExpiresIn) {
        this.refreshExpiresIn = refreshExpiresIn;
    }
}
