// Test-time stand-in for play-services-location 21.3.0 (see LocationServices).
package com.google.android.gms.location;

/** What the app sets: priority, interval, max updates, wait-for-accurate. */
public final class LocationRequest {
  private final int priority;
  private final long intervalMillis;
  private final int maxUpdates;
  private final boolean waitForAccurateLocation;

  private LocationRequest(int priority, long intervalMillis, int maxUpdates, boolean waitForAccurateLocation) {
    this.priority = priority;
    this.intervalMillis = intervalMillis;
    this.maxUpdates = maxUpdates;
    this.waitForAccurateLocation = waitForAccurateLocation;
  }

  public int getPriority() { return priority; }
  public long getIntervalMillis() { return intervalMillis; }
  public int getMaxUpdates() { return maxUpdates; }
  public boolean isWaitForAccurateLocation() { return waitForAccurateLocation; }

  public static final class Builder {
    private final int priority;
    private final long intervalMillis;
    private int maxUpdates = Integer.MAX_VALUE;
    private boolean waitForAccurateLocation = true;

    /**
     * Unlike play-services-location, which rejects a negative interval or an unknown priority in
     * this constructor, this stub keeps whatever values it is given.
     */
    public Builder(int priority, long intervalMillis) {
      this.priority = priority;
      this.intervalMillis = intervalMillis;
    }

    public Builder setMaxUpdates(int maxUpdates) {
      if (maxUpdates <= 0) throw new IllegalArgumentException("maxUpdates must be greater than 0");
      this.maxUpdates = maxUpdates;
      return this;
    }

    public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
      this.waitForAccurateLocation = waitForAccurateLocation;
      return this;
    }

    public LocationRequest build() {
      return new LocationRequest(priority, intervalMillis, maxUpdates, waitForAccurateLocation);
    }
  }
}
