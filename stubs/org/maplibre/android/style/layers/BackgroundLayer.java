// Test-time stand-in for MapLibre's BackgroundLayer: a Layer tied to no source; withProperties
// keeps the values.
package org.maplibre.android.style.layers;

public class BackgroundLayer extends Layer {
    public BackgroundLayer(String id) {
        super(id, null);
    }

    public BackgroundLayer withProperties(PropertyValue<?>... values) {
        setProperties(values);
        return this;
    }
}
