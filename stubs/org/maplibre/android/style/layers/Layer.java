// Test-time stand-in for MapLibre's Layer: a style layer keeping its id, source id and the
// property values set on it (by name, the last value winning); nothing is rendered.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, PropertyValue<?>> properties = new LinkedHashMap<>();

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    /** The source the layer reads from (null for a background layer). */
    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> v : values) properties.put(v.name, v);
    }

    @SuppressWarnings("unchecked")
    protected <T> PropertyValue<T> property(String name, T fallback) {
        PropertyValue<?> v = properties.get(name);
        return v != null ? (PropertyValue<T>) v : new PropertyValue<>(name, fallback);
    }

    /** Stand-in only: every property set so far, by its style-spec name. */
    public Map<String, PropertyValue<?>> getProperties() {
        return new LinkedHashMap<>(properties);
    }
}
