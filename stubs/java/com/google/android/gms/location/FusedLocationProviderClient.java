/*
 * Stand-in for play-services-location: fused location needs the Play services host, which is not
 * here. Only the members this app calls, handing on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Location updates from every enabled provider of the platform's LocationManager. */
public class FusedLocationProviderClient {

    private static final Map<LocationCallback, LocationListener> LISTENERS = new WeakHashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Updates arrive only at the request's min update interval: its priority and other settings
     * are ignored, unlike Play services. The Task is already complete when returned.
     */
    @SuppressLint("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        LISTENERS.put(callback, listener);
        // Each enabled provider reports on its own, so results are not fused as in Play services,
        // and each holds one location.
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, request.getMinUpdateIntervalMillis(), 0f, listener, looper);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = LISTENERS.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
