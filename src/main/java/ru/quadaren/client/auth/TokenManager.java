/*
 * Keeps the access and refresh tokens, with their expiry times, in a private SharedPreferences
 * file so they outlive the process. login() posts the credentials, and refreshNow() posts the
 * refresh token, to the same endpoint through requestToken(); both save the answer with store().
 * getValidAccessToken() returns the stored access token while it is unexpired, and otherwise goes
 * through refreshNow(). refreshNow() is synchronized, so callers that saw the same stale token
 * trigger only one refresh. A refused refresh clears all tokens and surfaces as a session expiry.
 */
package ru.quadaren.client.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.remote.API;
import ru.quadaren.client.remote.OfflineException;
import ru.quadaren.client.remote.RemoteException;
import ru.quadaren.client.remote.TokenResponse;
import ru.quadaren.client.remote.http.Http;
import ru.quadaren.client.utils.JsonConverter;

/**
 * Holds the session's token pair in its own preferences, so a restart keeps the session. Logs in
 * with the plate login and password, refreshes the access token with the refresh token.
 */
public class TokenManager {

    private static final String TAG = "TI24_TOKEN";
    private static final String PREFS_NAME = "tokens";
    private static final String KEY_ACCESS = "access_token";
    private static final String KEY_REFRESH = "refresh_token";
    private static final String KEY_ACCESS_EXPIRES = "access_expires";
    private static final String KEY_REFRESH_EXPIRES = "refresh_expires";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Created lazily; getInstance() is synchronized, so only one instance is made.
     */
    private static TokenManager self;

    private TokenManager() {
    }

    public static synchronized TokenManager getInstance() {
        if (self == null) self = new TokenManager();
        return self;
    }

    /** POST API.TOKEN with the credentials; a 401 comes back as RemoteException with status 401. */
    public synchronized void login(String login, String password)
            throws IOException, RemoteException, OfflineException, JSONException {
        JSONObject body = new JSONObject();
        body.put("login", login);
        body.put("password", password);
        store(requestToken(body));
        Log.d(TAG, "logged in as " + login);
    }

    /** True while the refresh token is there and not expired. */
    public boolean isSessionValid() {
        SharedPreferences prefs = prefs();
        // A missing expiry reads as 0, so the check fails.
        return prefs.getString(KEY_REFRESH, null) != null
                && System.currentTimeMillis() < prefs.getLong(KEY_REFRESH_EXPIRES, 0);
    }

    public synchronized void logout() {
        // Removes all four keys, so both isSessionValid() and getAccessToken() see no session
        // afterwards.
        prefs().edit().clear().apply();
    }

    /**
     * Refreshes the access token that failed. When another call already refreshed it, the newer
     * token is returned without asking the server. Null when the server can't be reached.
     */
    public synchronized String refreshNow(String currentToken) throws SessionExpiredException {
        String access = prefs().getString(KEY_ACCESS, null);
        // Example: two callers fail with token A. The first refreshes and stores B. The second
        // then enters with A, finds a stored B that differs and has not expired, and returns B
        // with no request.
        if (access != null && !access.equals(currentToken)
                && System.currentTimeMillis() < prefs().getLong(KEY_ACCESS_EXPIRES, 0)) {
            return access;
        }
        if (!isSessionValid()) {
            logout();
            throw new SessionExpiredException("Сессия истекла");
        }
        try {
            JSONObject body = new JSONObject();
            // The refresh token is present here, because isSessionValid() just checked it.
            body.put("refreshToken", prefs().getString(KEY_REFRESH, ""));
            TokenResponse tokens = requestToken(body);
            store(tokens);
            return tokens.getAccessToken();
        } catch (RemoteException e) {
            Log.w(TAG, "refresh refused", e);
            logout();
            throw new SessionExpiredException(e.getMessage());
        } catch (IOException | JSONException | OfflineException e) {
            Log.w(TAG, "refresh failed", e);
            return null;
        }
    }

    /** The access token, refreshed first when it has expired. */
    public String getValidAccessToken() throws IOException, RemoteException, OfflineException, JSONException {
        String access = prefs().getString(KEY_ACCESS, null);
        if (access != null && System.currentTimeMillis() < prefs().getLong(KEY_ACCESS_EXPIRES, 0)) {
            return access;
        }
        try {
            // The stale token is passed so refreshNow() can spot a refresh another caller has
            // already done.
            String token = refreshNow(access);
            if (token == null) throw new IOException("Не удалось обновить токен");
            return token;
        } catch (SessionExpiredException e) {
            // Session expiry is reported to callers as a 401 RemoteException, the same way a
            // refused login is.
            throw new RemoteException(e.getMessage(), HttpURLConnection.HTTP_UNAUTHORIZED);
        }
    }

    /** The current access token as it is stored, for the request header. */
    public String getAccessToken() {
        return prefs().getString(KEY_ACCESS, null);
    }

    private TokenResponse requestToken(JSONObject body)
            throws IOException, RemoteException, OfflineException, JSONException {
        Request request = new Request.Builder()
                .url(Http.tiUrl(API.TOKEN))
                .header("Accept", "application/json")
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        // try-with-resources closes the response once its body has been converted.
        try (Response response = Http.plain().newCall(request).execute()) {
            return JsonConverter.toTokenResponse(Http.body(response));
        } catch (IOException e) {
            // An IOException that asOffline maps to an OfflineException is rethrown as that; any
            // other is rethrown unchanged.
            OfflineException offline = Http.asOffline(e);
            if (offline != null) throw offline;
            throw e;
        }
    }

    private void store(TokenResponse tokens) {
        // Expiry values are in seconds; 1000L forces long arithmetic. For example, expiresIn 300
        // stores now + 300000 ms.
        long now = System.currentTimeMillis();
        // apply() writes to disk later, but the in-memory values change at once, so the next
        // prefs() read already sees the new tokens.
        prefs().edit()
                .putString(KEY_ACCESS, tokens.getAccessToken())
                .putString(KEY_REFRESH, tokens.getRefreshToken())
                .putLong(KEY_ACCESS_EXPIRES, now + tokens.getExpiresIn() * 1000L)
                .putLong(KEY_REFRESH_EXPIRES, now + tokens.getRefreshExpiresIn() * 1000L)
                .apply();
    }

    private SharedPreferences prefs() {
        // Fetched on each call from the application context, in private mode.
        return GlobalApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
