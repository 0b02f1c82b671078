/*
 * Stand-in for play-services-location: fused location needs the Play services host, which is not
 * here. Only the members this app calls, handing on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

/** Entry point to the location clients. */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
