/*
 * Stand-in for play-services-location: fused location needs the Play services host, which is not
 * here. Only the members this app calls, handing on to android.location.LocationManager.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** The requests whose settings are checked. */
public final class LocationSettingsRequest {

    final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests);
        }
    }
}
