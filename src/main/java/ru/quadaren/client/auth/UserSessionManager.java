/*
 * Tracks a login session in memory and mirrors it to the private "auth" SharedPreferences file, so
 * the session survives a restart. toHash encodes the credentials, login stores the hash and starts
 * the clock, and hash() returns the hash only while checkLogin finds the session live. Expiry
 * calls logout, which empties the file.
 */
package ru.quadaren.client.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import ru.quadaren.client.GlobalApplication;

public class UserSessionManager {

    private static final String TAG = "TI24_USM";

    private static final String PREFS_NAME = "auth";
    /**
     * Seconds: 60 × 20 = 1200, i.e. 20 minutes.
     */
    private static final int TIME_SESSION = 60 * 20;

    private static final String KEY_LOGIN = "auth.login";
    private static final String KEY_PASS = "auth.pass";
    private static final String KEY_HASH = "auth.hash";
    private static final String KEY_SESSION_START = "auth.session.start";

    private static UserSessionManager self;

    private String hash;
    private long start;
    private Principal principal;

    private SharedPreferences sharedPreferences;

    private UserSessionManager() {
        self = this;
    }

    public static UserSessionManager getInstance() {
        return self == null ? new UserSessionManager() : self;
    }

    /**
     * Saves the login and removes any stored password, then returns Base64 of "login:password"
     * without line breaks; "u" and "p" encode "u:p". Storing the result is left to login(hash).
     */
    public static String toHash(String login, String psw) {
        getInstance().principal = new Principal(login, psw);
        SharedPreferences.Editor editor = getInstance().getPrefs().edit();
        editor.putString(KEY_LOGIN, login);
        editor.remove(KEY_PASS);
        editor.apply();
        return Base64.encodeToString((login + ':' + psw).getBytes(), Base64.NO_WRAP);
    }

    /**
     * Each successful call restarts the 20-minute window, so the session ends 20 minutes after the
     * last use.
     */
    public String hash() {
        if (!checkLogin()) {
            return null;
        }
        start = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putLong(KEY_SESSION_START, start);
        editor.apply();

        String hash = getHash();
        Log.d(TAG, "<< getHash");
        return hash;
    }

    /**
     * Example: start 1000 gives deadline 2200; at 2199 the session is valid, at 2200 it is logged
     * out.
     */
    public boolean checkLogin() {
        final long start = getStart();

        if (start == 0) {
            logout();
            return false;
        }

        final long deltaEnd = start + TIME_SESSION;
        final long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        if (now >= deltaEnd) {
            logout();
            return false;
        }
        return true;
    }

    public void login(String hash) {
        Log.d(TAG, ">> login");
        this.hash = hash;
        this.start = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(KEY_HASH, hash);
        editor.putLong(KEY_SESSION_START, start);
        editor.apply();
    }

    /**
     * clear() also removes the saved login, but the in-memory principal stays set.
     */
    public void logout() {
        hash = null;
        start = 0;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.clear();
        editor.apply();
    }

    /**
     * The password reads as "" whenever KEY_PASS is absent, as it is after toHash.
     */
    public Principal getPrincipal() {
        if (principal == null) {
            String login = getPrefs().getString(KEY_LOGIN, "");
            String psw = getPrefs().getString(KEY_PASS, "");
            if (TextUtils.isEmpty(login)) {
                return null;
            }
            this.principal = new Principal(login, psw);
        }
        return this.principal;
    }

    private long getStart() {
        if (start == 0) {
            start = getPrefs().getLong(KEY_SESSION_START, 0L);
        }
        return start;
    }

    private String getHash() {
        if (hash == null) {
            hash = getPrefs().getString(KEY_HASH, null);
        }
        return hash;
    }

    private SharedPreferences getPrefs() {
        if (sharedPreferences == null) {
            sharedPreferences = GlobalApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }
}
