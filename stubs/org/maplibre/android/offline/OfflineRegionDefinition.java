// Test-time stand-in for MapLibre's OfflineRegionDefinition: what an offline region covers.
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;

public interface OfflineRegionDefinition {
    LatLngBounds getBounds();

    String getStyleURL();

    double getMinZoom();

    double getMaxZoom();

    float getPixelRatio();
}
