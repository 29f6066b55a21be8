package com.valbelia.whosclaimbc.data.district

import android.content.Context
import com.valbelia.whosclaimbc.data.arcgis.GeoJsonParser
import com.valbelia.whosclaimbc.data.model.RegionalDistrict
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bundled asset of district boundaries, parsed once at runtime.
 *
 * The asset file (`district_boundaries.geojson`) is expected to hold a FeatureCollection whose
 * features each have:
 *   * `properties.name` (or `NAME`) — human-readable district name
 *   * `properties.abbr` (or `RD_CODE`) — district abbreviation
 *   * `geometry` — GeoJSON Polygon or MultiPolygon
 */
class DistrictStore(context: Context) {

    private val appContext: Context = context.applicationContext

    /**
     * No lock is held, so concurrent first calls may each read and parse the asset. The last
     * assignment wins.
     */
    @Volatile
    private var cached: List<RegionalDistrict>? = null

    @Volatile
    private var cachedSizes: Map<String, Double>? = null

    /** All districts in the asset, sorted by name. Suspends because parsing is blocking I/O. */
    suspend fun allDistricts(): List<RegionalDistrict> = withContext(Dispatchers.IO) {
        // The cache keeps asset order, and a sorted copy is built on each call.
        load().sortedBy { it.name }
    }

    /**
     * Reports the total compressed bundle size for [abbr] (or the matching record's `name`)
     * from the size table asset, in MB. Returns null if the table has no entry for this
     * district.
     */
    suspend fun districtBundleSizeMb(abbr: String, name: String): Double? = withContext(Dispatchers.IO) {
        val sizes = loadSizes()
        // Blank keys are never stored, so a blank abbr falls through to the name lookup.
        sizes[abbr] ?: sizes[name]
    }

    private fun loadSizes(): Map<String, Double> {
        cachedSizes?.let { return it }
        val json = runCatching {
            appContext.assets.open(SIZE_TABLE_NAME).bufferedReader().use { it.readText() }
        }.getOrNull() ?: return emptyMap()
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyMap()
        val map = LinkedHashMap<String, Double>(arr.length())
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val abbr = obj.optString("abbr")
            val name = obj.optString("name")
            // An entry without total_gz_mb is stored as -1.0, not omitted, so callers receive -1.0
            // rather than null.
            val mb = obj.optDouble("total_gz_mb", -1.0)
            // Abbreviations and names share one key space. A later entry overwrites an earlier one
            // with the same key.
            if (abbr.isNotBlank()) map[abbr] = mb
            if (name.isNotBlank()) map[name] = mb
        }
        cachedSizes = map
        return map
    }

    private fun load(): List<RegionalDistrict> {
        cached?.let { return it }
        // Unlike the size table, a missing asset throws out of allDistricts.
        val text = appContext.assets.open(ASSET_NAME).bufferedReader().use { it.readText() }
        val parsed = parse(text)
        cached = parsed
        return parsed
    }

    companion object {
        const val ASSET_NAME = "district_boundaries.geojson"
        const val SIZE_TABLE_NAME = "district_size_table.json"

        fun parse(geoJson: String): List<RegionalDistrict> {
            val root = JSONObject(geoJson)
            val features = root.optJSONArray("features") ?: return emptyList()
            val out = ArrayList<RegionalDistrict>(features.length())
            for (i in 0 until features.length()) {
                // getJSONObject throws if a feature is not an object. Features lacking properties,
                // geometry, a bbox or a name are dropped. Ids number the features from 1 in file order.
                parseFeature(features.getJSONObject(i))?.let { out.add(it.copy(id = i + 1L)) }
            }
            return out
        }

        fun parseFeature(feature: JSONObject): RegionalDistrict? {
            val props = feature.optJSONObject("properties") ?: return null
            val geometry = feature.optJSONObject("geometry") ?: return null
            // The bbox is read in the order minLon, minLat, maxLon, maxLat.
            val bbox = GeoJsonParser.bboxOf(geometry) ?: return null
            val name = props.optString("name").ifBlank { props.optString("NAME") }
            if (name.isBlank()) return null
            // Fall back to the RD_CODE attribute when no `abbr` property is present.
            val abbr = props.optString("abbr").ifBlank { props.optString("RD_CODE") }
            return RegionalDistrict(
                abbr = abbr,
                name = name,
                geometryGeoJson = geometry.toString(),
                bboxMinLon = bbox[0],
                bboxMinLat = bbox[1],
                bboxMaxLon = bbox[2],
                bboxMaxLat = bbox[3]
            )
        }
    }
}
