// Test-time stand-in for MapLibre's CameraUpdateFactory: camera updates the app builds. A bounds
// update centres the box (in Web Mercator) and picks the largest zoom at which it fits the map
// view less the padding; before the view has a size it only moves the centre.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Projection;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng target, double zoom) {
        return map -> {
            CameraPosition now = map.getCameraPosition();
            return new CameraPosition(target, zoom, now.tilt, now.bearing);
        };
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int paddingPx) {
        return map -> {
            CameraPosition now = map.getCameraPosition();
            // Mercator x/y of the corners at zoom 0, in units of one world width.
            double west = Projection.mercatorX(bounds.longitudeWest);
            double east = Projection.mercatorX(bounds.longitudeEast);
            double north = Projection.mercatorY(bounds.latitudeNorth);
            double south = Projection.mercatorY(bounds.latitudeSouth);
            LatLng center = new LatLng(Projection.latitudeOf((north + south) / 2), Projection.longitudeOf((west + east) / 2));
            double worldPx = Projection.worldSizeAtZoom0(map);
            double w = map.getWidth() - 2.0 * paddingPx;
            double h = map.getHeight() - 2.0 * paddingPx;
            if (w <= 0 || h <= 0 || worldPx <= 0) return new CameraPosition(center, now.zoom, now.tilt, now.bearing);
            double spanX = Math.max(east - west, 1e-12) * worldPx;
            double spanY = Math.max(south - north, 1e-12) * worldPx;
            double zoom = Math.log(Math.min(w / spanX, h / spanY)) / Math.log(2);
            zoom = Math.max(map.getMinZoomLevel(), Math.min(map.getMaxZoomLevel(), zoom));
            return new CameraPosition(center, zoom, now.tilt, now.bearing);
        };
    }
}
