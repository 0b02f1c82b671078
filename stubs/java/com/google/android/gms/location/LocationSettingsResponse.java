/*
 * Stand-in for play-services-location: fused location needs the Play services host, which is not
 * here. Only the members this app calls, handing on to android.location.LocationManager.
 */
package com.google.android.gms.location;

/** The answer of a settings check that passed. */
public final class LocationSettingsResponse {
}
