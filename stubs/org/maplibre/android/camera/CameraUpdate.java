// Test-time stand-in for MapLibre's CameraUpdate: turns the map's current state into the next
// camera position.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapLibreMap map);
}
