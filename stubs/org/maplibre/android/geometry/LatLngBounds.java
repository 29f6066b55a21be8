// Test-time stand-in for MapLibre's LatLngBounds: a north/east/south/west box with the members
// the app calls (from, fromLatLngs through the Kotlin Companion, corners, center, equality).
package org.maplibre.android.geometry;

import java.util.List;

public class LatLngBounds {
    public static final Companion Companion = new Companion();

    public final double latitudeNorth;
    public final double longitudeEast;
    public final double latitudeSouth;
    public final double longitudeWest;

    public LatLngBounds(double north, double east, double south, double west) {
        latitudeNorth = north;
        longitudeEast = east;
        latitudeSouth = south;
        longitudeWest = west;
    }

    public static LatLngBounds from(double north, double east, double south, double west) {
        return Companion.from(north, east, south, west);
    }

    public final LatLng getSouthWest() { return new LatLng(latitudeSouth, longitudeWest); }

    public final LatLng getNorthEast() { return new LatLng(latitudeNorth, longitudeEast); }

    public final LatLng getCenter() {
        return new LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2);
    }

    public final LatLngBounds include(LatLng p) {
        return new LatLngBounds(Math.max(latitudeNorth, p.getLatitude()), Math.max(longitudeEast, p.getLongitude()),
                Math.min(latitudeSouth, p.getLatitude()), Math.min(longitudeWest, p.getLongitude()));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds b = (LatLngBounds) o;
        return b.latitudeNorth == latitudeNorth && b.longitudeEast == longitudeEast
                && b.latitudeSouth == latitudeSouth && b.longitudeWest == longitudeWest;
    }

    @Override
    public int hashCode() { return getNorthEast().hashCode() * 31 + getSouthWest().hashCode(); }

    @Override
    public String toString() { return "N:" + latitudeNorth + "; E:" + longitudeEast + "; S:" + latitudeSouth + "; W:" + longitudeWest; }

    /** Kotlin callers reach the factory methods through this companion. */
    public static final class Companion {
        private Companion() {}

        /** Arguments in the order north, east, south, west; the latitudes must lie within ±90. */
        public LatLngBounds from(double north, double east, double south, double west) {
            // A NaN latitude passes this check, as does any longitude, NaN or infinite included;
            // MapLibre's own from rejects NaN latitudes and longitudes and infinite longitudes.
            if (north > 90 || south < -90 || north < south) {
                throw new IllegalArgumentException("latitudes out of range: north " + north + ", south " + south);
            }
            return new LatLngBounds(north, east, south, west);
        }

        /** The smallest box holding every point; at least two points are needed. */
        public LatLngBounds fromLatLngs(List<? extends LatLng> points) {
            if (points.size() < 2) throw new IllegalArgumentException("at least two points are needed");
            LatLng first = points.get(0);
            LatLngBounds box = new LatLngBounds(first.getLatitude(), first.getLongitude(), first.getLatitude(), first.getLongitude());
            for (LatLng p : points) box = box.include(p);
            return box;
        }
    }
}
