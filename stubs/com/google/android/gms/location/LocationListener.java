// Test-time stand-in for play-services-location 21.3.0 (see LocationServices).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
  void onLocationChanged(Location location);
}
