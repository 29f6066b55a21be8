// Test-time stand-in for play-services-location 21.3.0 (surefire keeps the real AAR off the test
// class path): the fused provider forwards to LocationManager's GPS provider, which Robolectric
// shadows, so tests feed fixes with shadowOf(locationManager).simulateLocation(...).
package com.google.android.gms.location;

import android.content.Context;

/** Entry point, as in the real API: only the call the app makes. */
public class LocationServices {
  private LocationServices() {}

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new GpsFusedLocationProviderClient(context);
  }
}
