/*
 * Reads the bundled GeoJSON asset and turns each feature into a PanningArea with its bounding box.
 * The parsed list is cached in a volatile field. Both public suspend calls do this loading on the
 * IO dispatcher. Point lookups check the bounding box first and then test exact polygon
 * containment.
 */
package com.valbelia.whosclaimbc.data.panning

import android.content.Context
import com.valbelia.whosclaimbc.data.arcgis.GeoJsonParser
import com.valbelia.whosclaimbc.data.geo.ClaimGeometry
import com.valbelia.whosclaimbc.data.model.PanningArea
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * River panning reserves, bundled as assets/panning_areas.geojson.
 * Loads lazily once per process and caches the parsed result.
 */
class PanningAreaStore(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Volatile makes a stored list visible to other threads. Two concurrent first calls can each
     * read and parse the asset, and the last write is the one kept.
     */
    @Volatile
    private var cached: List<PanningArea>? = null

    suspend fun allPanningAreas(): List<PanningArea> = withContext(Dispatchers.IO) { load() }

    suspend fun findPanningAreasAt(lat: Double, lon: Double): List<PanningArea> =
        withContext(Dispatchers.IO) { findAt(load(), lat, lon) }

    private fun load(): List<PanningArea> {
        cached?.let { return it }
        val geoJson = appContext.assets.open(ASSET_NAME)
            .bufferedReader(Charsets.UTF_8)
            .use { it.readText() }
        val areas = parse(geoJson)
        cached = areas
        return areas
    }

    companion object {
        const val ASSET_NAME = "panning_areas.geojson"
        fun parse(geoJson: String): List<PanningArea> {
            // A document with no "features" array gives an empty list.
            val features = JSONObject(geoJson).optJSONArray("features") ?: return emptyList()
            val out = ArrayList<PanningArea>(features.length())
            // A feature is skipped when parseFeature returns null, so the output can be shorter
            // than the features array.
            for (i in 0 until features.length()) parseFeature(features.getJSONObject(i))?.let(out::add)
            return out
        }

        fun parseFeature(feature: JSONObject): PanningArea? {
            val props = feature.optJSONObject("properties") ?: return null
            val geometry = feature.optJSONObject("geometry") ?: return null
            // The bbox is read as [minLon, minLat, maxLon, maxLat]; a geometry whose bbox cannot
            // be computed drops the feature.
            val bbox = GeoJsonParser.bboxOf(geometry) ?: return null
            // optLong gives 0 for a missing SITE_NUMBER_ID, and a blank name becomes "Panning
            // reserve 0". A missing or non-numeric area yields NaN and then null.
            return PanningArea(
                siteNumberId = props.optLong("SITE_NUMBER_ID"),
                siteName = props.optString("SITE_NAME").ifBlank { "Panning reserve ${props.optLong("SITE_NUMBER_ID")}" },
                reserveType = props.optString("RESERVE_TYPE").ifBlank { null },
                featureAreaSqm = props.optDouble("FEATURE_AREA_SQM", Double.NaN).let { if (it.isNaN()) null else it },
                geometryGeoJson = geometry.toString(),
                bboxMinLon = bbox[0],
                bboxMinLat = bbox[1],
                bboxMaxLon = bbox[2],
                bboxMaxLat = bbox[3],
            )
        }

        /** Pure filter: bbox prefilter, then exact polygon containment. */
        fun findAt(areas: List<PanningArea>, lat: Double, lon: Double): List<PanningArea> =
            areas.filter { lon in it.bboxMinLon..it.bboxMaxLon && lat in it.bboxMinLat..it.bboxMaxLat }
                .filter { area ->
                    ClaimGeometry.parse(area.geometryGeoJson)?.let { ClaimGeometry.contains(it, lon, lat) } == true
                }
    }
}
