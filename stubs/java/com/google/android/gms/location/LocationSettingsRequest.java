/*
 * Stand-in for play-services-location: fused location needs the Play services host, which is not
 * here. Only the members this app calls, handing on to android.location.LocationManager.
 */
package com.google.android.gms.location;

/** The requests whose settings are checked; the check here looks at the platform only. */
public final class LocationSettingsRequest {

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
