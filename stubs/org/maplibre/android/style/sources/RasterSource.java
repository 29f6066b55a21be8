// Test-time stand-in for MapLibre's RasterSource: a raster tile source keeping its TileSet (or
// TileJSON url) and tile size; no tile is fetched.
package org.maplibre.android.style.sources;

public final class RasterSource extends Source {
    private final TileSet tileSet;
    private final String uri;

    public RasterSource(String id, TileSet tileSet, int tileSize) {
        super(id);
        this.tileSet = tileSet;
        this.uri = null;
    }

    public RasterSource(String id, String uri, int tileSize) {
        super(id);
        this.tileSet = null;
        this.uri = uri;
    }

    public final String getUri() {
        return uri;
    }

    /** Stand-in only: the tile set given (null for a url source). */
    public TileSet getTileSet() {
        return tileSet;
    }
}
