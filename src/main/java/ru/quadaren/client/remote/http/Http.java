/*
 * Builds the shared HTTP clients and turns responses into strings or errors for the remote
 * service. Both clients are created lazily under the class lock. The API client is derived from
 * the plain one, so it keeps the plain client's timeouts and adds an interceptor and the token
 * authenticator. Successful responses yield their body text and failures become RemoteException.
 * IO failures are mapped to OfflineException when the device reports no connection.
 */
package ru.quadaren.client.remote.http;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import ru.quadaren.client.GlobalApplication;
import ru.quadaren.client.remote.API;
import ru.quadaren.client.remote.NetworkChangeReceiver;
import ru.quadaren.client.remote.OfflineException;
import ru.quadaren.client.remote.RemoteException;

public final class Http {

    private static final String TAG = "TI24_HTTP";
    private static final int CONNECT_TIMEOUT_SEC = 20;
    private static final int READ_TIMEOUT_SEC = 30;
    private static final int WRITE_TIMEOUT_SEC = 120;

    private static OkHttpClient plain;
    private static OkHttpClient api;

    private Http() {
    }

    /**
     * простой HTTP клиент без авторизации и авто-обновления токена
     */
    public static synchronized OkHttpClient plain() {
        if (plain == null) {
            plain = new OkHttpClient.Builder()
                    .connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
                    .readTimeout(READ_TIMEOUT_SEC, TimeUnit.SECONDS)
                    .writeTimeout(WRITE_TIMEOUT_SEC, TimeUnit.SECONDS)
                    .build();
        }
        return plain;
    }

    public static synchronized OkHttpClient api() {
        if (api == null) {
            // newBuilder shares the plain client's connection pool and timeouts, so both clients
            // use the same settings.
            api = plain()
                    .newBuilder()
                    .addInterceptor(new AuthInterceptor())
                    .authenticator(new TokenAuthenticator())
                    .build();
        }
        return api;
    }

    public static String companyUrl(String path) {
        return API.SCHEME + API.DOMAIN_COMPANY + path;
    }

    public static String tiUrl(String path) {
        return API.SCHEME + API.DOMAIN_TI + path;
    }

    public static String body(Response response) throws IOException, RemoteException {
        ResponseBody responseBody = response.body();
        // The body is read once here, even on failure, so the error text can be logged and parsed;
        // a missing body counts as empty.
        String body = responseBody == null ? "" : responseBody.string();
        if (response.isSuccessful()) return body;
        Log.i(TAG, "error " + response.code() + ": " + body);

        // 401 = неверные учётные данные.
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new RemoteException("Неверные учетные данные!", HttpURLConnection.HTTP_UNAUTHORIZED);
        }

        // A JSON body without message or status also throws JSONException and falls back to the
        // generic error below.
        try {
            JSONObject errorBody = new JSONObject(body);
            // ошибка в формате {"status": ..., "message": ...}; иначе - общее сообщение ниже
            throw new RemoteException(errorBody.getString("message"), errorBody.getInt("status"));

        } catch (JSONException e) {
            throw new RemoteException("Ошибка сервера (" + response.code() + ")", response.code());
        }

    }

    public static OfflineException asOffline(IOException e) {
        Log.w(TAG, "IOException", e);
        if (!NetworkChangeReceiver.isConnect(GlobalApplication.getAppContext())) {
            return new OfflineException("Нет интернет соединения");
        }
        // Returns null when the device reports a connection, leaving the caller to rethrow the
        // original IOException.
        return null;
    }

}
