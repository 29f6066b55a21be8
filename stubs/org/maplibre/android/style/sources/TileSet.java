// Test-time stand-in for MapLibre's TileSet: the TileJSON version, tile url templates and zoom
// limits of a raster source.
package org.maplibre.android.style.sources;

public final class TileSet {
    public Float minZoom;
    public Float maxZoom;
    private final String tilejson;
    private final String[] tiles;

    public TileSet(String tilejson, String... tiles) {
        this.tilejson = tilejson;
        this.tiles = tiles;
    }

    public final String getTilejson() {
        return tilejson;
    }

    public final String[] getTiles() {
        return tiles;
    }
}
