// Test-time stand-in for play-services-location 21.3.0 (see LocationServices).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

/** Forwards to LocationManager.GPS_PROVIDER. Not part of the real API. */
final class GpsFusedLocationProviderClient implements FusedLocationProviderClient {
  // listeners are shared by all clients, as with the real service
  private static final Map<LocationListener, android.location.LocationListener> LISTENERS = new HashMap<>();
  private final LocationManager lm;

  GpsFusedLocationProviderClient(Context context) {
    lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
  }

  @Override
  public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
    removeLocationUpdates(listener);
    android.location.LocationListener forward = new android.location.LocationListener() {
      int left = request.getMaxUpdates();

      @Override public void onLocationChanged(Location location) {
        if (left <= 0) return;
        if (--left == 0) removeLocationUpdates(listener);
        listener.onLocationChanged(location);
      }
    };
    synchronized (LISTENERS) { LISTENERS.put(listener, forward); }
    try {
      // minTime 0: every fed fix is delivered (LocationManager would otherwise drop fixes that
      // come sooner than the interval after the previous one); callers filter by time themselves
      lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, forward,
          looper != null ? looper : Looper.getMainLooper());
    } catch (RuntimeException e) { // SecurityException without the location permission
      synchronized (LISTENERS) { LISTENERS.remove(listener); }
      return Tasks.forException(e);
    }
    return Tasks.forResult(null);
  }

  @Override
  public Task<Void> removeLocationUpdates(LocationListener listener) {
    android.location.LocationListener forward;
    synchronized (LISTENERS) { forward = LISTENERS.remove(listener); }
    if (forward != null) lm.removeUpdates(forward);
    return Tasks.forResult(null);
  }

  @Override
  public Task<Location> getLastLocation() {
    try {
      return Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    } catch (RuntimeException e) {
      return Tasks.forException(e);
    }
  }
}
