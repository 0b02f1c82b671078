/*
 * Puts the current access token into each outgoing request's Authorization header before passing
 * the request down the OkHttp chain.
 */
package ru.quadaren.client.remote.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import ru.quadaren.client.auth.TokenManager;

/**
 * Adds the bearer access token to every Http.api() request; TokenAuthenticator handles a 401.
 */
final class AuthInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        String token = TokenManager.getInstance().getAccessToken();
        Request request = chain.request();
        // With no token the request goes out unchanged, with no Authorization header added.
        if (token != null) {
            request = request.newBuilder().header("Authorization", "Bearer " + token).build();
        }
        return chain.proceed(request);
    }
}
