// Test-time stand-in for MapLibre's OnMapReadyCallback: MapView.getMapAsync hands the map here.
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap map);
}
