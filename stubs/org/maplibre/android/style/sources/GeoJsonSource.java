// Test-time stand-in for MapLibre's GeoJsonSource: keeps the GeoJSON it was last given, readable by
// tests through the stand-in-only getGeoJson().
package org.maplibre.android.style.sources;

public final class GeoJsonSource extends Source {
    private String geoJson;

    public GeoJsonSource(String id) {
        super(id);
    }

    public GeoJsonSource(String id, String geoJson) {
        super(id);
        this.geoJson = geoJson;
    }

    public final void setGeoJson(String geoJson) {
        this.geoJson = geoJson;
    }

    /** Stand-in only: the GeoJSON text last set (null when none). */
    public String getGeoJson() {
        return geoJson;
    }
}
