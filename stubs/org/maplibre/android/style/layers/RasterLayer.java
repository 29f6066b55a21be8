// Test-time stand-in for MapLibre's RasterLayer: a Layer reading from one source; withProperties
// keeps the values.
package org.maplibre.android.style.layers;

public class RasterLayer extends Layer {
    public RasterLayer(String id, String sourceId) {
        super(id, sourceId);
    }

    public RasterLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }

    public PropertyValue<Float> getRasterOpacity() {
        return property("raster-opacity", 1f);
    }
}
