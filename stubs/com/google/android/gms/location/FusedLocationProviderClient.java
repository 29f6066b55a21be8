// Test-time stand-in for play-services-location 21.3.0 (see LocationServices).
package com.google.android.gms.location;

import android.location.Location;
import android.os.Looper;
import com.google.android.gms.tasks.Task;

/** The members the app calls (the real interface also extends HasApiKey). */
public interface FusedLocationProviderClient {
  Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper);

  Task<Void> removeLocationUpdates(LocationListener listener);

  Task<Location> getLastLocation();
}
