// Test-time stand-in for MapLibre's Projection: converts between screen pixels of the map view and
// coordinates with Web Mercator math from the stand-in camera (target and zoom; bearing and tilt are
// not applied). At zoom 0 the world is 512 dp wide, as in MapLibre.
package org.maplibre.android.maps;

import android.graphics.PointF;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

public class Projection {
    private final MapLibreMap map;

    Projection(MapLibreMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double scale = worldSizeAtZoom0(map) * Math.pow(2, camera.zoom);
        double x = mercatorX(camera.target.getLongitude()) + (point.x - map.getWidth() / 2.0) / scale;
        double y = mercatorY(camera.target.getLatitude()) + (point.y - map.getHeight() / 2.0) / scale;
        return new LatLng(latitudeOf(y), longitudeOf(x));
    }

    public PointF toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double scale = worldSizeAtZoom0(map) * Math.pow(2, camera.zoom);
        double x = (mercatorX(latLng.getLongitude()) - mercatorX(camera.target.getLongitude())) * scale + map.getWidth() / 2.0;
        double y = (mercatorY(latLng.getLatitude()) - mercatorY(camera.target.getLatitude())) * scale + map.getHeight() / 2.0;
        return new PointF((float) x, (float) y);
    }

    public VisibleRegion getVisibleRegion() {
        float w = map.getWidth();
        float h = map.getHeight();
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(w, 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, h));
        LatLng nearRight = fromScreenLocation(new PointF(w, h));
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, new LatLngBounds(
                farLeft.getLatitude(), farRight.getLongitude(), nearLeft.getLatitude(), nearLeft.getLongitude()));
    }

    // Shared Web Mercator helpers (stand-in only): x and y run 0..1 across the world, y from north.

    public static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    public static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }

    public static double longitudeOf(double x) {
        return x * 360 - 180;
    }

    public static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    /** The world's width in view pixels at zoom 0: 512 dp at the display density. */
    public static double worldSizeAtZoom0(MapLibreMap map) {
        return 512 * map.pixelRatio();
    }
}
