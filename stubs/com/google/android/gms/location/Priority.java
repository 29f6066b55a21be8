// Test-time stand-in for play-services-location 21.3.0 (see LocationServices).
package com.google.android.gms.location;

/** Values as in the real annotation (callers inline them anyway). */
public @interface Priority {
  int PRIORITY_HIGH_ACCURACY = 100;
}
