// Test-time stand-in for MapLibre's Style: keeps the style's sources and layers (layers in drawing
// order, bottom first) and enforces the rules the app's overlays rest on: ids are unique, a source
// a layer still reads from is not removed, addLayerBelow/addLayerAt need an existing anchor or index.
// A style given as JSON gets the sources and layers it declares, with their paint/layout values;
// JSON that doesn't parse never loads.
package org.maplibre.android.maps;

import android.util.Log;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.style.layers.BackgroundLayer;
import org.maplibre.android.style.layers.CannotAddLayerException;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyValue;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.CannotAddSourceException;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.android.style.sources.TileSet;

public class Style {
    private final List<Source> sources = new ArrayList<>();
    private final List<Layer> layers = new ArrayList<>();

    private Style() {}

    public List<Source> getSources() {
        return new ArrayList<>(sources);
    }

    public void addSource(Source source) {
        if (getSource(source.getId()) != null) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.add(source);
    }

    public Source getSource(String id) {
        for (Source s : sources) if (s.getId().equals(id)) return s;
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) getSource(id);
    }

    /** False while a layer still reads from the source. */
    public boolean removeSource(Source source) {
        for (Layer l : layers) if (source.getId().equals(l.getSourceId())) return false;
        return sources.remove(source);
    }

    public void addLayer(Layer layer) {
        addLayerAt(layer, layers.size());
    }

    public void addLayerBelow(Layer layer, String below) {
        addLayerAt(layer, indexOf(below, layer));
    }

    public void addLayerAt(Layer layer, int index) {
        if (getLayer(layer.getId()) != null) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
        if (index < 0 || index > layers.size()) {
            throw new CannotAddLayerException("Cannot add layer " + layer.getId() + " at index " + index);
        }
        layers.add(index, layer);
    }

    private int indexOf(String anchor, Layer layer) {
        Layer a = getLayer(anchor);
        if (a == null) throw new CannotAddLayerException("Cannot add layer " + layer.getId() + " below " + anchor);
        return layers.indexOf(a);
    }

    public Layer getLayer(String id) {
        for (Layer l : layers) if (l.getId().equals(id)) return l;
        return null;
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    public boolean removeLayer(Layer layer) {
        return layers.remove(layer);
    }

    /** Sources and layers declared in the style JSON (version 8 style spec). */
    private void declare(JSONObject style) throws JSONException {
        JSONObject srcs = style.optJSONObject("sources");
        if (srcs != null) {
            for (Iterator<String> it = srcs.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject s = srcs.getJSONObject(id);
                switch (s.optString("type")) {
                    case "raster":
                        if (s.has("tiles")) {
                            JSONArray t = s.getJSONArray("tiles");
                            String[] tiles = new String[t.length()];
                            for (int i = 0; i < tiles.length; i++) tiles[i] = t.getString(i);
                            TileSet set = new TileSet("2.1.0", tiles);
                            set.minZoom = (float) s.optDouble("minzoom", 0);
                            set.maxZoom = (float) s.optDouble("maxzoom", 22);
                            addSource(new RasterSource(id, set, s.optInt("tileSize", 512)));
                        } else {
                            addSource(new RasterSource(id, s.optString("url"), s.optInt("tileSize", 512)));
                        }
                        break;
                    case "geojson":
                        Object data = s.opt("data");
                        addSource(data == null ? new GeoJsonSource(id) : new GeoJsonSource(id, data.toString()));
                        break;
                    default:
                        // Any other source type, such as vector, becomes a bare Source subclass
                        // here that keeps only its id, where MapLibre gives a typed source such as
                        // VectorSource, so casting it to such a typed source fails.
                        addSource(new DeclaredSource(id));
                }
            }
        }
        JSONArray lyrs = style.optJSONArray("layers");
        for (int i = 0; lyrs != null && i < lyrs.length(); i++) {
            JSONObject l = lyrs.getJSONObject(i);
            String id = l.getString("id");
            String source = l.optString("source", null);
            Layer layer;
            switch (l.optString("type")) {
                case "raster": layer = new RasterLayer(id, source); break;
                case "fill": layer = new FillLayer(id, source); break;
                case "line": layer = new LineLayer(id, source); break;
                case "circle": layer = new CircleLayer(id, source); break;
                case "background": layer = new BackgroundLayer(id); break;
                // Other layer types, such as symbol, become a bare Layer that keeps only its id
                // and source id, where MapLibre gives the matching typed layer class.
                default: layer = new DeclaredLayer(id, source);
            }
            for (String group : new String[] {"layout", "paint"}) {
                JSONObject props = l.optJSONObject(group);
                if (props == null) continue;
                for (Iterator<String> it = props.keys(); it.hasNext(); ) {
                    String name = it.next();
                    Object v = props.get(name);
                    // Numbers are stored as Float and every other value as the parsed org.json
                    // object, so an expression array reads back as a JSONArray, where MapLibre
                    // gives an Expression.
                    layer.setProperties(new PropertyValue<>(name, v instanceof Number ? (Object) ((Number) v).floatValue() : v));
                }
            }
            addLayer(layer);
        }
    }

    private static final class DeclaredSource extends Source {
        DeclaredSource(String id) {
            super(id);
        }
    }

    private static final class DeclaredLayer extends Layer {
        DeclaredLayer(String id, String sourceId) {
            super(id, sourceId);
        }
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String json;

        public Builder fromJson(String json) {
            this.json = json;
            return this;
        }

        /** The loaded style, with what the JSON declares; null (logged) when the JSON doesn't parse. */
        Style build() {
            Style style = new Style();
            try {
                if (json != null) style.declare(new JSONObject(json));
                return style;
            } catch (JSONException e) {
                Log.e("Style", "style failed to load: " + e);
                return null;
            }
        }
    }
}
