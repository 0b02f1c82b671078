/*
 * Asks a reverse geocoding service for the place at a latitude and longitude and returns the
 * address text from its JSON answer.
 */
package ru.quadaren.client.storage;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

import ru.quadaren.client.remote.RemoteException;
import ru.quadaren.client.remote.http.Http;

/**
 * Reverse geocoding through an OpenStreetMap (Nominatim) style service: the address of a point.
 */
public class GeocodingApiService {

    private static final String TAG = "TI24_GEOCODING";
    private static final String OSM_URL = "https://nominatim.openstreetmap.org/reverse?format=json&accept-language=ru";

    public static String osmGet(double lat, double lon) throws IOException, RemoteException, JSONException {
        // Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so lat 55.75
        // becomes lat=55.750000.
        String url = String.format(Locale.US, "%s&lat=%f&lon=%f", OSM_URL, lat, lon);
        Log.d(TAG, "GET " + url);
        Request request = new Request.Builder().url(url).header("Accept", "application/json").get().build();
        try (Response response = Http.plain().newCall(request).execute()) {
            // A reply without display_name throws JSONException; the try block closes the response
            // either way.
            return new JSONObject(Http.body(response)).getString("display_name");
        }
    }
}
