/*
 * Stand-in for play-services-location: fused location needs the Play services host, which is not
 * here. Only the members this app calls, handing on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

/** The locations of one update. */
public final class LocationResult {

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations);
    }

    public List<Location> getLocations() {
        return locations;
    }
}
