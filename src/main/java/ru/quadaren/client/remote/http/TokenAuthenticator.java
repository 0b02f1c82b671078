/*
 * Retries a request that OkHttp's authenticator hook received as rejected, using a refreshed
 * bearer token. It takes the current token from the failed request's Authorization header, asks
 * TokenManager to refresh it, and resends the request with the new value. Returning null tells
 * OkHttp to give up and deliver the rejected response to the caller.
 */
package ru.quadaren.client.remote.http;

import android.util.Log;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import ru.quadaren.client.auth.SessionExpiredException;
import ru.quadaren.client.auth.TokenManager;

final class TokenAuthenticator implements Authenticator {

    private static final String TAG = "TI24_AUTH";
    private static final String HEADER = "Authorization";
    private static final String PREFIX = "Bearer ";


    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // защита от бесконечного цикла: если уже пробовали с обновлённым токеном,
        // но всё равно 401 — сдаёмся
        if (responseCount(response) > 1) {
            Log.w(TAG, "401 после обновления токена, сдаёмся");
            return null;
        }

        String currentAuth = response.request().header(HEADER);
        // A header without the Bearer prefix, or no header at all, passes null as the current
        // token.
        String currentToken = currentAuth != null && currentAuth.startsWith(PREFIX)
                ? currentAuth.substring(PREFIX.length())
                : null;

        String newToken;
        try {
            newToken = TokenManager.getInstance().refreshNow(currentToken);
        } catch (SessionExpiredException e) {
            // сессия истекла — повторять запрос бессмысленно
            Log.d(TAG, "сессия истекла, повтор невозможен");
            return null;
        }

        // токен не изменился — повтор ничего не даст
        if (newToken == null || newToken.equals(currentToken)) {
            return null;
        }

        Log.d(TAG, "токен обновлён, повторяем запрос");
        return response.request().newBuilder()
                .header(HEADER, PREFIX + newToken)
                .build();
    }

    /**
     * Counts the failed response plus each earlier one in its chain: a first 401 gives 1, and a
     * 401 after one retry gives 2, which stops further retries.
     */
    private static int responseCount(Response response) {
        int count = 1;
        Response prior = response.priorResponse();
        while (prior != null) {
            count++;
            prior = prior.priorResponse();
        }
        return count;
    }
}
