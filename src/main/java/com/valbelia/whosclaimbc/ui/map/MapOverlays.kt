package com.valbelia.whosclaimbc.ui.map

import android.util.Log
import com.valbelia.whosclaimbc.data.arcgis.MapFeatureLayer
import com.valbelia.whosclaimbc.data.kml.KmlFeature
import com.valbelia.whosclaimbc.data.model.HistoricalClaim
import com.valbelia.whosclaimbc.data.model.MapFeature
import com.valbelia.whosclaimbc.data.model.MineralLease
import com.valbelia.whosclaimbc.data.model.PanningArea
import com.valbelia.whosclaimbc.data.model.PlacerClaim
import com.valbelia.whosclaimbc.data.th.TimHortonsLocation
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.BackgroundLayer
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.RasterLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.android.style.sources.RasterSource
import org.maplibre.android.style.sources.TileSet

/**
 * Programmatic GeoJSON and raster overlays drawn onto the MapLibre style.
 */
object MapOverlays {

    private const val TAG = "MapOverlays"

    const val CLAIM_SOURCE_ID = "app-claims"
    const val CLAIM_FILL_ID = "app-claims-fill"
    const val CLAIM_LINE_ID = "app-claims-line"

    const val TH_SOURCE_ID = "app-tim-hortons"
    const val TH_POINT_ID = "app-tim-hortons-point"

    const val KML_SOURCE_ID = "app-kml-overlay"
    const val KML_FILL_ID = "app-kml-overlay-fill"
    const val KML_LINE_ID = "app-kml-overlay-line"
    const val KML_POINT_ID = "app-kml-overlay-point"

    const val HISTORICAL_SOURCE_ID = "app-historical-claims"
    const val HISTORICAL_FILL_ID = "app-historical-claims-fill"
    const val HISTORICAL_LINE_ID = "app-historical-claims-line"

    const val MARKER_SOURCE_ID = "app-marker"
    const val MARKER_DOT_ID = "app-marker-dot"
    const val MARKER_HALO_ID = "app-marker-halo"

    // Blue "you are here" GPS dot — distinct from the red marker pin.
    const val USER_SOURCE_ID = "app-user-location"
    const val USER_DOT_ID = "app-user-location-dot"
    const val USER_HALO_ID = "app-user-location-halo"

    // Panning reserves.
    const val PANNING_SOURCE_ID = "app-panning-area"
    const val PANNING_FILL_ID = "app-panning-area-fill"
    const val PANNING_LINE_ID = "app-panning-area-line"

    // Mineral leases.
    const val LEASE_SOURCE_ID = "app-mineral-leases"
    const val LEASE_FILL_ID = "app-mineral-leases-fill"
    const val LEASE_LINE_ID = "app-mineral-leases-line"

    // Generic reference-feature overlays (one source id per [MapFeatureLayer]).
    private const val FEATURES_SOURCE_PREFIX = "app-features-"

    const val DISTRICT_SOURCE_ID = "app-district-boundary"
    const val DISTRICT_FILL_ID = "app-district-boundary-fill"
    const val DISTRICT_LINE_ID = "app-district-boundary-line"

    // All district boundaries, with the selected one highlighted.
    const val DISTRICTS_SOURCE_ID = "app-districts"
    const val DISTRICTS_FILL_ID = "app-districts-fill"
    const val DISTRICTS_LINE_ID = "app-districts-line"
    const val DISTRICTS_HALO_ID = "app-districts-halo"
    // A fully-opaque backdrop so NO basemap (roads/labels) shows through the
    // districts overlay at any opacity.
    const val DISTRICTS_BG_ID = "app-districts-bg"

    /**
     * Sources and layers use separate id namespaces in a MapLibre style, so "app-track" can name
     * both. SECOND_SOURCE_ID and SECOND_LAYER_ID share an id the same way.
     */
    const val TRACK_SOURCE_ID = "app-track"
    const val TRACK_LAYER_ID = "app-track"

    // Optional second map layer rendered as a semi-transparent raster source.
    const val SECOND_SOURCE_ID = "app-second-layer"
    const val SECOND_LAYER_ID = "app-second-layer"

    // Map-tap identify marker — distinct from the "you are here" GPS dot.
    const val IDENTIFY_SOURCE_ID = "app-identify-marker"
    const val IDENTIFY_DOT_ID = "app-identify-marker-dot"
    const val IDENTIFY_HALO_ID = "app-identify-marker-halo"

    fun setClaims(map: MapLibreMap, claims: List<PlacerClaim>) {
        // Without a loaded style there is nothing to draw on. The call is dropped, not deferred.
        val style = map.style ?: return
        removeClaimOverlay(style)
        // An empty list only clears. A non-empty list whose geometries are all blank still gets an
        // empty source and both layers, so CLAIM_FILL_ID stays available as the anchor for the
        // reference overlays.
        if (claims.isEmpty()) return

        // Inline the stored geometry strings straight into one FeatureCollection,
        // skipping blank geometries.
        val features = claims.mapNotNull { it.geometryGeoJson.takeIf { g -> !g.isNullOrBlank() } }
        // Each stored geometry is pasted in unescaped, so it must already be one valid GeoJSON
        // geometry object. A single malformed string makes the whole collection unparsable, not
        // just that claim.
        val json = buildString {
            append("""{"type":"FeatureCollection","features":[""")
            features.forEachIndexed { i, g ->
                if (i > 0) append(',')
                append("""{"type":"Feature","properties":{},"geometry":$g}""")
            }
            append("]}")
        }

        // addLayer stacks on top, so the claim layers sit above everything present at this point.
        // Reference overlays added later are inserted below CLAIM_FILL_ID instead.
        style.addSource(GeoJsonSource(CLAIM_SOURCE_ID, json))
        style.addLayer(
            FillLayer(CLAIM_FILL_ID, CLAIM_SOURCE_ID).withProperties(
                PropertyFactory.fillColor("#FFC93C"),   // claim amber
                PropertyFactory.fillOpacity(0.28f),
            )
        )
        // Width interpolates linearly between stops and holds the end values outside them. Zoom
        // 7.5 gives 5 + (7.5 − 5) / 5 × (3 − 5) = 4 px. Below zoom 5 it stays 5 px, and above 15
        // it stays 2 px.
        style.addLayer(
            LineLayer(CLAIM_LINE_ID, CLAIM_SOURCE_ID).withProperties(
                PropertyFactory.lineColor("#B8860B"),
                // A wider, opaque stroke keeps the claim outline visible at low
                // zoom; it thins out as the map zooms in.
                PropertyFactory.lineWidth(
                    Expression.interpolate(
                        Expression.linear(),
                        Expression.zoom(),
                        Expression.stop(5, 5f),
                        Expression.stop(10, 3f),
                        Expression.stop(15, 2f),
                    )
                ),
            )
        )
    }

    private fun removeClaimOverlay(style: Style) {
        style.getLayer(CLAIM_FILL_ID)?.let { style.removeLayer(it) }
        style.getLayer(CLAIM_LINE_ID)?.let { style.removeLayer(it) }
        // Layers go first because MapLibre will not remove a source that a layer still reads from.
        // Reversing these steps would leave the old source in place, and the next addSource with
        // the same id would fail.
        style.getSource(CLAIM_SOURCE_ID)?.let { style.removeSource(it) }
    }

    fun setTimHortons(map: MapLibreMap, locations: List<TimHortonsLocation>) {
        val style = map.style ?: return
        style.getLayer(TH_POINT_ID)?.let { style.removeLayer(it) }
        style.getSource(TH_SOURCE_ID)?.let { style.removeSource(it) }
        // An empty list only clears.
        if (locations.isEmpty()) return

        val json = buildString {
            append("""{"type":"FeatureCollection","features":[""")
            locations.forEachIndexed { i, loc ->
                if (i > 0) append(',')
                append("""{"type":"Feature","properties":{},"geometry":{"type":"Point","coordinates":[""")
                // Longitude comes first, per GeoJSON position order.
                append(loc.lon).append(',').append(loc.lat)
                append("""]}}""")
            }
            append("]}")
        }

        style.addSource(GeoJsonSource(TH_SOURCE_ID, json))
        // Brown dot with a yellow ring.
        style.addLayer(
            CircleLayer(TH_POINT_ID, TH_SOURCE_ID).withProperties(
                PropertyFactory.circleColor("#5A2D0C"),    // brown fill
                PropertyFactory.circleRadius(10f),
                PropertyFactory.circleStrokeColor("#FFC93C"),
                PropertyFactory.circleStrokeWidth(2f),
            )
        )
    }

    fun setKmlFeatures(map: MapLibreMap, features: List<KmlFeature>) {
        val style = map.style ?: return
        removeKmlOverlay(style)
        if (features.isEmpty()) return

        val json = buildKmlFeatureCollection(features)
        style.addSource(GeoJsonSource(KML_SOURCE_ID, json))
        // One distinct color for all imported KML so it never gets
        // confused with claim polygons, Tim Hortons points, or app chrome.
        style.addLayer(
            FillLayer(KML_FILL_ID, KML_SOURCE_ID).withProperties(
                PropertyFactory.fillColor("#34C759"),
                PropertyFactory.fillOpacity(0.18f),
            )
        )
        style.addLayer(
            LineLayer(KML_LINE_ID, KML_SOURCE_ID).withProperties(
                PropertyFactory.lineColor("#34C759"),
                PropertyFactory.lineWidth(2.5f),
            )
        )
        style.addLayer(
            CircleLayer(KML_POINT_ID, KML_SOURCE_ID).withProperties(
                PropertyFactory.circleColor("#34C759"),
                PropertyFactory.circleRadius(6f),
                PropertyFactory.circleStrokeColor("#1E7A34"),
                PropertyFactory.circleStrokeWidth(1.5f),
            )
        )
    }

    private fun removeKmlOverlay(style: Style) {
        style.getLayer(KML_FILL_ID)?.let { style.removeLayer(it) }
        style.getLayer(KML_LINE_ID)?.let { style.removeLayer(it) }
        style.getLayer(KML_POINT_ID)?.let { style.removeLayer(it) }
        style.getSource(KML_SOURCE_ID)?.let { style.removeSource(it) }
    }

    /** Wrap KML features as a GeoJSON FeatureCollection string. */
    private fun buildKmlFeatureCollection(features: List<KmlFeature>): String = buildString {
        append("""{"type":"FeatureCollection","features":[""")
        var first = true
        // The first flag decides whether a comma is needed, since every branch of the when below
        // funnels through here.
        fun appendFeature(geometryJson: String) {
            if (!first) append(',')
            first = false
            append("""{"type":"Feature","properties":{},"geometry":""")
            append(geometryJson)
            append("}")
        }
        features.forEach { feature ->
            when (feature) {
                is KmlFeature.Point -> appendFeature(
                    """{"type":"Point","coordinates":[${feature.lon},${feature.lat}]}""",
                )
                is KmlFeature.LineString -> appendFeature(
                    buildString {
                        append("""{"type":"LineString","coordinates":[""")
                        // KML points are destructured as (lat, lon) and written back as [lon, lat]
                        // because GeoJSON puts longitude first.
                        append(feature.points.joinToString(",") { (lat, lon) -> "[$lon,$lat]" })
                        append("]}")
                    },
                )
                is KmlFeature.Polygon -> appendFeature(
                    buildString {
                        append("""{"type":"Polygon","coordinates":[[""")
                        // Only the outer ring is written, so the polygon has no holes. The ring is
                        // emitted exactly as given, and no closing point is appended.
                        append(feature.outerRing.joinToString(",") { (lat, lon) -> "[$lon,$lat]" })
                        append("]]}")
                    },
                )
            }
        }
        append("]}")
    }

    fun setHistoricalClaims(map: MapLibreMap, claims: List<HistoricalClaim>) {
        val style = map.style ?: return
        removeHistoricalOverlay(style)
        if (claims.isEmpty()) return

        val features = claims.mapNotNull { it.geometryGeoJson.takeIf { g -> !g.isNullOrBlank() } }
        val json = buildString {
            append("""{"type":"FeatureCollection","features":[""")
            features.forEachIndexed { i, g ->
                if (i > 0) append(',')
                append("""{"type":"Feature","properties":{},"geometry":$g}""")
            }
            append("]}")
        }

        style.addSource(GeoJsonSource(HISTORICAL_SOURCE_ID, json))

        // Insert below CLAIM_FILL_ID so current claim polygons remain on top.
        val anchor: Layer? = style.getLayer(CLAIM_FILL_ID)
        val fillLayer = FillLayer(HISTORICAL_FILL_ID, HISTORICAL_SOURCE_ID).withProperties(
            // Slate blue — distinct from placer amber, mineral-lease purple,
            // and panning-area green.
            PropertyFactory.fillColor("#4A90D9"),
            PropertyFactory.fillOpacity(0.10f),
        )
        val lineLayer = LineLayer(HISTORICAL_LINE_ID, HISTORICAL_SOURCE_ID).withProperties(
            PropertyFactory.lineColor("#4A90D9"),
            // Dashed outline — signals it is historical, not a current title.
            PropertyFactory.lineDasharray(arrayOf(1f, 1.5f)),
            PropertyFactory.lineWidth(
                Expression.interpolate(
                    Expression.linear(),
                    Expression.zoom(),
                    Expression.stop(5, 4f),
                    Expression.stop(10, 2.5f),
                    Expression.stop(15, 1.5f),
                )
            ),
        )
        if (anchor != null) {
            // Each addLayerBelow inserts directly under the anchor. The fill added first therefore
            // ends up below the line added second, and the stack reads fill, line, claim fill.
            style.addLayerBelow(fillLayer, anchor.id)
            style.addLayerBelow(lineLayer, anchor.id)
        } else {
            style.addLayer(fillLayer)
            style.addLayer(lineLayer)
        }
    }

    private fun removeHistoricalOverlay(style: Style) {
        style.getLayer(HISTORICAL_FILL_ID)?.let { style.removeLayer(it) }
        style.getLayer(HISTORICAL_LINE_ID)?.let { style.removeLayer(it) }
        style.getSource(HISTORICAL_SOURCE_ID)?.let { style.removeSource(it) }
    }

    /** Draws a red pin at the given coordinates. */
    fun setMarker(map: MapLibreMap, lon: Double, lat: Double) {
        val style = map.style ?: return
        // The pin is removed and rebuilt on every call rather than updated in place, so repeated
        // calls never stack a second pin.
        style.getLayer(MARKER_HALO_ID)?.let { style.removeLayer(it) }
        style.getLayer(MARKER_DOT_ID)?.let { style.removeLayer(it) }
        style.getSource(MARKER_SOURCE_ID)?.let { style.removeSource(it) }

        val json = """
            {"type":"FeatureCollection","features":[
              {"type":"Feature","properties":{},
               "geometry":{"type":"Point","coordinates":[$lon,$lat]}}
            ]}
        """.trimIndent()

        style.addSource(GeoJsonSource(MARKER_SOURCE_ID, json))
        style.addLayer(
            CircleLayer(MARKER_HALO_ID, MARKER_SOURCE_ID).withProperties(
                PropertyFactory.circleColor("#FF3B30"),
                PropertyFactory.circleRadius(14f),
                PropertyFactory.circleOpacity(0.3f),
            )
        )
        // The dot is added after the halo so it draws over the 14 px translucent ring.
        style.addLayer(
            CircleLayer(MARKER_DOT_ID, MARKER_SOURCE_ID).withProperties(
                PropertyFactory.circleColor("#FF3B30"),
                PropertyFactory.circleRadius(6f),
                PropertyFactory.circleStrokeColor("#FFFFFF"),
                PropertyFactory.circleStrokeWidth(2f),
            )
        )
    }

    fun centerOn(map: MapLibreMap, lon: Double, lat: Double, zoom: Double = 16.0) {
        // LatLng takes latitude first, the reverse of this method's (lon, lat) parameters.
        map.moveCamera(
            org.maplibre.android.camera.CameraUpdateFactory.newLatLngZoom(
                org.maplibre.android.geometry.LatLng(lat, lon),
                zoom,
            ),
        )
    }

    /**
     * Draws (or moves) a blue "you are here" GPS dot at the device's
     * location. Unlike [setMarker] this updates the existing source in place,
     * and it's deliberately a different color (solid blue) so it can never
     * be mistaken for the red location pin.
     */
    fun setUserLocation(map: MapLibreMap, lon: Double, lat: Double) {
        val style = map.style ?: return
        val json = """
            {"type":"FeatureCollection","features":[
              {"type":"Feature","properties":{},
               "geometry":{"type":"Point","coordinates":[$lon,$lat]}}
            ]}
        """.trimIndent()

        // Only the source is checked. A style reload drops the source, so the next call re-creates
        // both the source and the two circle layers.
        val existing = style.getSource(USER_SOURCE_ID)
        if (existing is GeoJsonSource) {
            existing.setGeoJson(json)
            return
        }
        style.addSource(GeoJsonSource(USER_SOURCE_ID, json))
        // The halo goes first because each addLayer stacks on top; the smaller dot has to be added
        // second to stay visible over the 18 px halo.
        style.addLayer(
            CircleLayer(USER_HALO_ID, USER_SOURCE_ID).withProperties(
                PropertyFactory.circleColor("#2962FF"),
                PropertyFactory.circleRadius(18f),
                PropertyFactory.circleOpacity(0.25f),
            )
        )
        style.addLayer(
            CircleLayer(USER_DOT_ID, USER_SOURCE_ID).withProperties(
                PropertyFactory.circleColor("#2962FF"),
                PropertyFactory.circleRadius(7f),
                PropertyFactory.circleStrokeColor("#FFFFFF"),
                PropertyFactory.circleStrokeWidth(2.5f),
            )
        )
    }

    // ---- Reference overlays -----------------------------------------------

    /** All panning reserves in one source. */
    fun setPanningAreas(map: MapLibreMap, areas: List<PanningArea>) {
        val style = map.style ?: return
        style.getLayer(PANNING_FILL_ID)?.let { style.removeLayer(it) }
        style.getLayer(PANNING_LINE_ID)?.let { style.removeLayer(it) }
        style.getSource(PANNING_SOURCE_ID)?.let { style.removeSource(it) }

        val features = areas.mapNotNull { it.geometryGeoJson.takeIf { g -> !g.isNullOrBlank() } }
        // Filtering happens before the empty check, so a list with only blank geometries clears
        // the overlay and adds nothing.
        if (features.isEmpty()) return

        val json = buildString {
            append("""{"type":"FeatureCollection","features":[""")
            features.forEachIndexed { i, g ->
                if (i > 0) append(',')
                append("""{"type":"Feature","properties":{},"geometry":$g}""")
            }
            append("]}")
        }
        style.addSource(GeoJsonSource(PANNING_SOURCE_ID, json))

        val fill = FillLayer(PANNING_FILL_ID, PANNING_SOURCE_ID).withProperties(
            PropertyFactory.fillColor("#00C853"),
            PropertyFactory.fillOpacity(0.18f),
        )
        val line = LineLayer(PANNING_LINE_ID, PANNING_SOURCE_ID).withProperties(
            PropertyFactory.lineColor("#00C853"),
            PropertyFactory.lineWidth(3f),
        )
        // Insert below the claim fill so claims stay on top.
        val anchor = style.getLayer(CLAIM_FILL_ID)
        if (anchor != null) {
            style.addLayerBelow(fill, anchor.id)
            style.addLayerBelow(line, anchor.id)
        } else {
            style.addLayer(fill)
            style.addLayer(line)
        }
        // The count logged is of non-blank geometries, not of areas passed in.
        Log.d(TAG, "panning overlay: ${features.size} reserve(s)")
    }

    /** Draws a single panning reserve. */
    fun setPanningArea(map: MapLibreMap, area: PanningArea) =
        setPanningAreas(map, listOf(area))

    fun setLeases(map: MapLibreMap, leases: List<MineralLease>) {
        val style = map.style ?: return
        style.getLayer(LEASE_FILL_ID)?.let { style.removeLayer(it) }
        style.getLayer(LEASE_LINE_ID)?.let { style.removeLayer(it) }
        style.getSource(LEASE_SOURCE_ID)?.let { style.removeSource(it) }

        val features = leases.mapNotNull { it.geometryGeoJson.takeIf { g -> !g.isNullOrBlank() } }
        if (features.isEmpty()) return

        val json = buildString {
            append("""{"type":"FeatureCollection","features":[""")
            features.forEachIndexed { i, g ->
                if (i > 0) append(',')
                append("""{"type":"Feature","properties":{},"geometry":$g}""")
            }
            append("]}")
        }
        style.addSource(GeoJsonSource(LEASE_SOURCE_ID, json))

        val fill = FillLayer(LEASE_FILL_ID, LEASE_SOURCE_ID).withProperties(
            PropertyFactory.fillColor("#8E24AA"),   // distinct purple
            PropertyFactory.fillOpacity(0.12f),
        )
        // Zoom 12.5 gives 2.5 + (2.5 / 5) × (1.5 − 2.5) = 2 px.
        val line = LineLayer(LEASE_LINE_ID, LEASE_SOURCE_ID).withProperties(
            PropertyFactory.lineColor("#8E24AA"),
            PropertyFactory.lineWidth(
                Expression.interpolate(
                    Expression.linear(),
                    Expression.zoom(),
                    Expression.stop(5, 4f),
                    Expression.stop(10, 2.5f),
                    Expression.stop(15, 1.5f),
                )
            ),
        )
        val anchor = style.getLayer(CLAIM_FILL_ID)
        if (anchor != null) {
            style.addLayerBelow(fill, anchor.id)
            style.addLayerBelow(line, anchor.id)
        } else {
            style.addLayer(fill)
            style.addLayer(line)
        }
        Log.d(TAG, "lease overlay: ${features.size} lease(s)")
    }

    /**
     * Build the FeatureCollection JSON for one reference layer. Synchronous —
     * stored geometry strings are inlined exactly like the claim overlay. Feature
     * properties are dropped. Returns null when no feature has a geometry.
     */
    fun buildFeaturesJson(layer: MapFeatureLayer, features: List<MapFeature>): String? {
        val geoms = features.mapNotNull { it.geometryGeoJson.takeIf { g -> !g.isNullOrBlank() } }
        if (geoms.isEmpty()) return null
        return buildString {
            append("""{"type":"FeatureCollection","features":[""")
            geoms.forEachIndexed { i, g ->
                if (i > 0) append(',')
                append("""{"type":"Feature","properties":{},"geometry":$g}""")
            }
            append("]}")
        }
    }

    /** Apply a pre-built collection as one styled overlay group. */
    fun setMapFeatures(map: MapLibreMap, layer: MapFeatureLayer, json: String?) {
        val style = map.style ?: return
        // Ids derive from layer.key. Key "x" gives source "app-features-x" with layers
        // "app-features-x-fill", "-line" and "-points", so each key owns its own overlay group.
        val sourceId = "$FEATURES_SOURCE_PREFIX${layer.key}"
        val fillId = "$sourceId-fill"
        val lineId = "$sourceId-line"
        val pointId = "$sourceId-points"
        // All three layer ids are removed whatever layer.isPoint is. A layer that switches between
        // point and polygon styling therefore leaves no stale layers behind.
        style.getLayer(fillId)?.let { style.removeLayer(it) }
        style.getLayer(lineId)?.let { style.removeLayer(it) }
        style.getLayer(pointId)?.let { style.removeLayer(it) }
        style.getSource(sourceId)?.let { style.removeSource(it) }
        // A null json only clears this group.
        if (json == null) return

        style.addSource(GeoJsonSource(sourceId, json))
        val anchor = style.getLayer(CLAIM_FILL_ID)
        if (layer.isPoint) {
            // Radius grows with zoom: zoom 10 gives 3 + (2 / 4) × (5 − 3) = 4 px, capped at 7 px
            // from zoom 16.
            val point = CircleLayer(pointId, sourceId).withProperties(
                PropertyFactory.circleColor(layer.colorHex),
                PropertyFactory.circleStrokeColor("#FFFFFF"),
                PropertyFactory.circleStrokeWidth(1f),
                PropertyFactory.circleRadius(
                    Expression.interpolate(
                        Expression.linear(),
                        Expression.zoom(),
                        Expression.stop(8, 3f),
                        Expression.stop(12, 5f),
                        Expression.stop(16, 7f),
                    )
                ),
            )
            addBelowOrTop(anchor, style, point)
        } else {
            val fill = FillLayer(fillId, sourceId).withProperties(
                PropertyFactory.fillColor(layer.colorHex),
                PropertyFactory.fillOpacity(0.15f),
            )
            val line = LineLayer(lineId, sourceId).withProperties(
                PropertyFactory.lineColor(layer.colorHex),
                PropertyFactory.lineWidth(
                    Expression.interpolate(
                        Expression.linear(),
                        Expression.zoom(),
                        Expression.stop(5, 3f),
                        Expression.stop(10, 2f),
                        Expression.stop(15, 1.2f),
                    )
                ),
            )
            // This uses the same stacking as the historical overlay: fill and then line both go
            // directly under the claim fill, which keeps the outline above its own fill. With no
            // claim layer, both go on top in call order.
            addBelowOrTop(anchor, style, fill)
            addBelowOrTop(anchor, style, line)
        }
        Log.d(TAG, "feature overlay '${layer.key}' applied")
    }

    private fun addBelowOrTop(anchor: Layer?, style: Style, layer: Layer) {
        if (anchor != null) style.addLayerBelow(layer, anchor.id) else style.addLayer(layer)
    }

    /** Zoom the map to a panning reserve's bounding box. */
    fun fitToPanningArea(map: MapLibreMap, area: PanningArea, paddingPx: Int = 120) {
        map.moveCamera(
            org.maplibre.android.camera.CameraUpdateFactory.newLatLngBounds(
                org.maplibre.android.geometry.LatLngBounds.fromLatLngs(
                    listOf(
                        org.maplibre.android.geometry.LatLng(area.bboxMinLat, area.bboxMinLon),
                        org.maplibre.android.geometry.LatLng(area.bboxMaxLat, area.bboxMaxLon),
                    ),
                ),
                paddingPx,
            ),
        )
    }

    /**
     * Draw a mining district's administrative boundary polygon. White so it
     * never collides with claim amber, panning-area
     * green, or lease purple — it is explicitly NOT a mineral title.
     */
    fun setDistrictBoundary(map: MapLibreMap, geometryGeoJson: String) {
        val style = map.style ?: return
        style.getLayer(DISTRICT_FILL_ID)?.let { style.removeLayer(it) }
        style.getLayer(DISTRICT_LINE_ID)?.let { style.removeLayer(it) }
        style.getSource(DISTRICT_SOURCE_ID)?.let { style.removeSource(it) }
        // A blank geometry only clears. Anything else is inlined unescaped into a single-feature
        // collection.
        if (geometryGeoJson.isBlank()) return

        val json = """{"type":"FeatureCollection","features":[{"type":"Feature","properties":{},"geometry":$geometryGeoJson}]}"""
        style.addSource(GeoJsonSource(DISTRICT_SOURCE_ID, json))
        val fill = FillLayer(DISTRICT_FILL_ID, DISTRICT_SOURCE_ID).withProperties(
            PropertyFactory.fillColor("#FFFFFF"),
            PropertyFactory.fillOpacity(0.08f),
        )
        val line = LineLayer(DISTRICT_LINE_ID, DISTRICT_SOURCE_ID).withProperties(
            PropertyFactory.lineColor("#FFFFFF"),
            PropertyFactory.lineWidth(2.5f),
        )
        // There is no anchor here, so the boundary is added on top, above any claim overlay
        // already drawn.
        style.addLayer(fill)
        style.addLayer(line)
        Log.d(TAG, "district boundary overlay set")
    }

    /**
     * Draw ALL mining-district boundaries with the [selectedAbbr] one
     * highlighted: fill + outline always visible, selected one with a stronger
     * fill and a lighter, heavier outline. Same non-title caution as
     * [setDistrictBoundary].
     */
    fun setDistrictsMap(map: MapLibreMap, collection: String, selectedAbbr: String?) {
        val style = map.style ?: return
        // Every layer must be gone before re-adding. A second addLayer with DISTRICTS_BG_ID
        // would collide with the first, because a background layer is tied to no source and is not
        // cleared with it.
        style.getLayer(DISTRICTS_BG_ID)?.let { style.removeLayer(it) }
        style.getLayer(DISTRICTS_FILL_ID)?.let { style.removeLayer(it) }
        style.getLayer(DISTRICTS_HALO_ID)?.let { style.removeLayer(it) }
        style.getLayer(DISTRICTS_LINE_ID)?.let { style.removeLayer(it) }
        style.getSource(DISTRICTS_SOURCE_ID)?.let { style.removeSource(it) }
        if (collection.isBlank()) return

        // The collection is passed through as-is. It must be a complete FeatureCollection, and its
        // features need an "abbr" property for the selected highlight to match.
        style.addSource(GeoJsonSource(DISTRICTS_SOURCE_ID, collection))
        // Opaque backdrop so the basemap's roads/labels never bleed through: it goes on top of
        // every basemap layer.
        style.addLayer(
            BackgroundLayer(DISTRICTS_BG_ID).withProperties(PropertyFactory.backgroundColor("#0B1220")),
        )
        // Each feature's "abbr" property is compared with selectedAbbr. Null is replaced by "" so
        // the comparison always has a string operand. The same expression drives fill, halo and
        // line.
        val selectedExpr = Expression.eq(Expression.get("abbr"), selectedAbbr ?: "")
        val fill = FillLayer(DISTRICTS_FILL_ID, DISTRICTS_SOURCE_ID).withProperties(
            PropertyFactory.fillColor(
                Expression.switchCase(
                    selectedExpr,
                    Expression.literal("#FFC93C"), // claim amber for the highlighted district
                    Expression.literal("#FFC93C"),
                ),
            ),
            PropertyFactory.fillOpacity(
                Expression.switchCase(
                    selectedExpr,
                    Expression.literal(0.28f), // highlighted district reads clearly
                    Expression.literal(0.08f), // other districts faint but visible
                ),
            ),
        )

        // Soft glow halo under every district outline, wider and stronger for
        // the selected one so it reads as "here" at a glance.
        val halo = LineLayer(DISTRICTS_HALO_ID, DISTRICTS_SOURCE_ID).withProperties(
            PropertyFactory.lineColor("#FFC93C"),
            PropertyFactory.lineWidth(
                Expression.switchCase(
                    selectedExpr,
                    Expression.literal(9f),
                    Expression.literal(6f),
                ),
            ),
            PropertyFactory.lineOpacity(
                Expression.switchCase(
                    selectedExpr,
                    Expression.literal(0.55f),
                    Expression.literal(0.30f),
                ),
            ),
            PropertyFactory.lineBlur(1.4f),
        )

        // All outlines bright and legible; chosen ones heavier + gold.
        val line = LineLayer(DISTRICTS_LINE_ID, DISTRICTS_SOURCE_ID).withProperties(
            PropertyFactory.lineColor(
                Expression.switchCase(
                    selectedExpr,
                    Expression.literal("#FFE082"),
                    Expression.literal("#FFC93C"),
                ),
            ),
            PropertyFactory.lineWidth(
                Expression.switchCase(
                    selectedExpr,
                    Expression.literal(3f),
                    Expression.literal(1.6f),
                ),
            ),
        )

        // Order bottom->top: opaque backdrop, light fill, district glow, outline.
        style.addLayer(fill)
        // The halo is added before the line so the thin outline draws over its blurred glow. Both
        // land above the fill because addLayer always appends to the top.
        style.addLayer(halo)
        style.addLayer(line)
        Log.d(TAG, "districts map overlay set (selected=$selectedAbbr)")
    }

    /** Frame a district's bounding box. */
    fun fitToDistrict(
        map: MapLibreMap,
        minLon: Double,
        minLat: Double,
        maxLon: Double,
        maxLat: Double,
        paddingPx: Int = 120,
    ) {
        map.moveCamera(
            org.maplibre.android.camera.CameraUpdateFactory.newLatLngBounds(
                org.maplibre.android.geometry.LatLngBounds.fromLatLngs(
                    listOf(
                        org.maplibre.android.geometry.LatLng(minLat, minLon),
                        org.maplibre.android.geometry.LatLng(maxLat, maxLon),
                    ),
                ),
                paddingPx,
            ),
        )
    }

    /**
     * The current viewport as `[west, south, east, north]` (WGS84).
     */
    fun visibleBounds(map: MapLibreMap): DoubleArray {
        val bounds = map.projection.visibleRegion.latLngBounds
        val sw = bounds.southWest
        val ne = bounds.northEast
        // Southwest supplies west and south, and northeast supplies east and north, giving [west,
        // south, east, north].
        return doubleArrayOf(sw.longitude, sw.latitude, ne.longitude, ne.latitude)
    }

    /**
     * Draws the optional second map layer as a raster source and toggles the
     * basemap's own `satellite` raster layer off so base + second layer
     * aren't doubled up.
     *
     * Just removes any existing overlay (and restores the satellite layer)
     * when [layer] is null.
     */
    fun setSecondLayer(map: MapLibreMap, layer: SecondLayer?) {
        val style = map.style ?: return
        style.getLayer(SECOND_LAYER_ID)?.let { style.removeLayer(it) }
        style.getSource(SECOND_SOURCE_ID)?.let { style.removeSource(it) }

        // The basemap names its satellite raster "satellite" —
        // hide it whenever ANY second layer is active so the two don't fight
        // for the same pixels; restore it when there's no second layer.
        (style.getLayer("satellite") as? RasterLayer)?.withProperties(
            PropertyFactory.rasterOpacity(if (layer == null) 1f else 0f),
        )

        // The satellite opacity is set before this return, so a null layer restores it to 1 as
        // well as clearing the overlay.
        if (layer == null) return

        // The TileSet carries the zoom limits for the raster source.
        val tileSet = TileSet(layer.name, *layer.tiles.toTypedArray()).apply {
            // Raster tiles are requested from zoom 0 up to layer.maxZoom.
            minZoom = 0f
            maxZoom = layer.maxZoom.toFloat()
        }
        // 256 is the tile size in pixels for this raster source.
        style.addSource(
            RasterSource(SECOND_SOURCE_ID, tileSet, 256),
        )
        // addLayer puts the raster above every layer already in the style, including claim and
        // reference overlays drawn before this call.
        style.addLayer(
            RasterLayer(SECOND_LAYER_ID, SECOND_SOURCE_ID).withProperties(
                PropertyFactory.rasterOpacity(layer.opacity),
            ),
        )
    }

    /**
     * Draws a tracking polyline from [points] (map order: `lat to lon`).
     * Replaces the existing track source each call; clears when fewer than two
     * points exist.
     */
    fun setTrackLine(map: MapLibreMap, points: List<Pair<Double, Double>>) {
        val style = map.style ?: return
        style.getLayer(TRACK_LAYER_ID)?.let { style.removeLayer(it) }
        style.getSource(TRACK_SOURCE_ID)?.let { style.removeSource(it) }
        // A GeoJSON LineString needs at least two positions, so zero or one point only clears the
        // track.
        if (points.size < 2) return

        // Pairs are (lat, lon) but GeoJSON positions are [lon, lat], hence the swap: (49.2,
        // -123.1) becomes [-123.1,49.2]. Collapsing whitespace afterwards changes nothing that
        // JSON reads.
        val json = """
            {"type":"FeatureCollection","features":[
              {"type":"Feature","properties":{},
               "geometry":{"type":"LineString","coordinates":[${points.joinToString(",") { (lat, lon) -> "[$lon,$lat]" }}]}}
            ]}
        """.replace(Regex("""\s+"""), " ")

        style.addSource(GeoJsonSource(TRACK_SOURCE_ID, json))
        style.addLayer(
            LineLayer(TRACK_LAYER_ID, TRACK_SOURCE_ID).withProperties(
                PropertyFactory.lineColor("#FFC93C"),
                PropertyFactory.lineWidth(4f),
                PropertyFactory.lineCap("round"),
                PropertyFactory.lineJoin("round"),
            )
        )
    }

    /**
     * Shows or hides the basemap's "labels" raster layer by setting its
     * opacity (0.9 when visible, 0 when hidden). No-op if that layer isn't
     * a raster layer in the current style.
     */
    fun setLabelsVisible(map: MapLibreMap, visible: Boolean) {
        val style = map.style ?: return
        // A missing layer, or one that is not a RasterLayer, makes this a no-op.
        val labelsLayer = style.getLayer("labels") as? RasterLayer ?: return
        labelsLayer.withProperties(
            PropertyFactory.rasterOpacity(if (visible) 0.9f else 0f),
        )
    }

    /**
     * Draws (or clears) a dedicated marker at [latLon] — the result of a
     * tap-to-identify query. Deliberately a DIFFERENT shape/color from both
     * the red [setMarker] pin and the blue [setUserLocation] dot so it can
     * never be mistaken for either of those.
     */
    fun setIdentifyMarker(map: MapLibreMap, latLon: Pair<Double, Double>?) {
        val style = map.style ?: return
        // The marker is cleared on every call, so passing null just removes it.
        style.getLayer(IDENTIFY_DOT_ID)?.let { style.removeLayer(it) }
        style.getLayer(IDENTIFY_HALO_ID)?.let { style.removeLayer(it) }
        style.getSource(IDENTIFY_SOURCE_ID)?.let { style.removeSource(it) }
        if (latLon == null) return

        // The Pair is (lat, lon), so second is written first in the GeoJSON position.
        val json = """
            {"type":"FeatureCollection","features":[
              {"type":"Feature","properties":{},
               "geometry":{"type":"Point","coordinates":[${latLon.second},${latLon.first}]}}
            ]}
        """.replace(Regex("""\s+"""), " ")

        style.addSource(GeoJsonSource(IDENTIFY_SOURCE_ID, json))
        // White dot with a dark ring inside a dark translucent halo — reads as
        // "queried point" and doesn't collide with any other overlay color.
        style.addLayer(
            CircleLayer(IDENTIFY_HALO_ID, IDENTIFY_SOURCE_ID).withProperties(
                PropertyFactory.circleColor("#1B1B1B"),
                PropertyFactory.circleOpacity(0.35f),
                PropertyFactory.circleRadius(14f),
                PropertyFactory.circleStrokeColor("#1B1B1B"),
                PropertyFactory.circleStrokeWidth(0f),
            )
        )
        // The dot is added after the halo so it draws on top.
        style.addLayer(
            CircleLayer(IDENTIFY_DOT_ID, IDENTIFY_SOURCE_ID).withProperties(
                PropertyFactory.circleColor("#FFFFFF"),
                PropertyFactory.circleRadius(6f),
                PropertyFactory.circleStrokeColor("#1B1B1B"),
                PropertyFactory.circleStrokeWidth(2f),
            )
        )
    }
}
