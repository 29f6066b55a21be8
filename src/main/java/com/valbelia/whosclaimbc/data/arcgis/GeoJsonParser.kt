package com.valbelia.whosclaimbc.data.arcgis

import com.valbelia.whosclaimbc.data.geo.GeometrySimplifier
import com.valbelia.whosclaimbc.data.model.HistoricalClaim
import com.valbelia.whosclaimbc.data.model.MapFeature
import com.valbelia.whosclaimbc.data.model.MineralLease
import com.valbelia.whosclaimbc.data.model.PlacerClaim
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses ArcGIS GeoJSON feature collections into claim, lease and map-feature models.
 */
object GeoJsonParser {

    /**
     * A missing "features" array yields an empty list. A non-object element or a malformed
     * coordinate throws and ends the whole parse, unlike the streaming path, which skips bad
     * features. Features without properties or a usable geometry are dropped.
     */
    fun parseFeatureCollection(geoJson: String): List<PlacerClaim> {
        val root = JSONObject(geoJson)
        val features = root.optJSONArray("features") ?: return emptyList()
        val out = ArrayList<PlacerClaim>(features.length())
        for (i in 0 until features.length()) {
            parseFeature(features.getJSONObject(i))?.let { out.add(it) }
        }
        return out
    }

    /** Parses a feature collection into lightweight [HistoricalClaim] rows. */
    fun parseHistoricalFeatureCollection(geoJson: String): List<HistoricalClaim> {
        val root = JSONObject(geoJson)
        val features = root.optJSONArray("features") ?: return emptyList()
        val out = ArrayList<HistoricalClaim>(features.length())
        for (i in 0 until features.length()) {
            parseHistoricalFeature(features.getJSONObject(i))?.let { out.add(it) }
        }
        return out
    }

    /** Parses a feature collection into [MineralLease] rows. */
    fun parseLeaseFeatureCollection(geoJson: String): List<MineralLease> {
        val root = JSONObject(geoJson)
        val features = root.optJSONArray("features") ?: return emptyList()
        val out = ArrayList<MineralLease>(features.length())
        for (i in 0 until features.length()) {
            parseLeaseFeature(features.getJSONObject(i))?.let { out.add(it) }
        }
        return out
    }

    /**
     * Returns null when properties or geometry are absent or the geometry has no bounding box.
     * Every attribute may be null.
     */
    fun parseLeaseFeature(feature: JSONObject): MineralLease? {
        val props = feature.optJSONObject("properties") ?: return null
        val geometry = feature.optJSONObject("geometry") ?: return null
        val bbox = bboxOf(geometry) ?: return null
        return MineralLease(
            tenureNumberId = props.optLongOrNull("TENURE_NUMBER_ID"),
            claimName = props.optStringOrNull("CLAIM_NAME"),
            ownerName = props.optStringOrNull("OWNER_NAME"),
            issueDate = props.optLongOrNull("ISSUE_DATE"),
            goodToDate = props.optLongOrNull("GOOD_TO_DATE"),
            areaInHectares = props.optDoubleOrNull("AREA_IN_HECTARES"),
            protectedInd = props.optStringOrNull("PROTECTED_IND"),
            tagNumber = props.optStringOrNull("TAG_NUMBER"),
            clientNumberId = props.optLongOrNull("CLIENT_NUMBER_ID"),
            geometryGeoJson = geometry.toString(),
            bboxMinLon = bbox[0],
            bboxMinLat = bbox[1],
            bboxMaxLon = bbox[2],
            bboxMaxLat = bbox[3],
        )
    }

    /**
     * Unlike the other parsers, a missing TENURE_NUMBER_ID drops the feature. The elvis return
     * exits this function, not just the argument.
     */
    fun parseHistoricalFeature(feature: JSONObject): HistoricalClaim? {
        val props = feature.optJSONObject("properties") ?: return null
        val geometry = feature.optJSONObject("geometry") ?: return null
        val bbox = bboxOf(geometry) ?: return null
        return HistoricalClaim(
            tenureNumberId = props.optLongOrNull("TENURE_NUMBER_ID") ?: return null,
            revisionNumber = props.optIntOrNull("REVISION_NUMBER"),
            featureAreaSqm = props.optDoubleOrNull("FEATURE_AREA_SQM"),
            geometryGeoJson = geometry.toString(),
            bboxMinLon = bbox[0],
            bboxMinLat = bbox[1],
            bboxMaxLon = bbox[2],
            bboxMaxLat = bbox[3],
        )
    }

    fun parseFeature(feature: JSONObject): PlacerClaim? {
        val props = feature.optJSONObject("properties") ?: return null
        val geometry = feature.optJSONObject("geometry") ?: return null
        val bbox = bboxOf(geometry) ?: return null
        return PlacerClaim(
            tenureNumberId = props.optLongOrNull("TENURE_NUMBER_ID"),
            claimName = props.optStringOrNull("CLAIM_NAME"),
            tenureTypeCode = props.optStringOrNull("TENURE_TYPE_CODE"),
            tenureTypeDescription = props.optStringOrNull("TENURE_TYPE_DESCRIPTION"),
            tenureSubTypeCode = props.optStringOrNull("TENURE_SUB_TYPE_CODE"),
            tenureSubTypeDescription = props.optStringOrNull("TENURE_SUB_TYPE_DESCRIPTION"),
            titleTypeCode = props.optStringOrNull("TITLE_TYPE_CODE"),
            titleTypeDescription = props.optStringOrNull("TITLE_TYPE_DESCRIPTION"),
            issueDate = props.optLongOrNull("ISSUE_DATE"),
            goodToDate = props.optLongOrNull("GOOD_TO_DATE"),
            areaInHectares = props.optDoubleOrNull("AREA_IN_HECTARES"),
            protectedInd = props.optStringOrNull("PROTECTED_IND"),
            tagNumber = props.optStringOrNull("TAG_NUMBER"),
            clientNumberId = props.optLongOrNull("CLIENT_NUMBER_ID"),
            ownerName = props.optStringOrNull("OWNER_NAME"),
            percentOwnership = props.optDoubleOrNull("PERCENT_OWNERSHIP"),
            numberOfOwners = props.optDoubleOrNull("NUMBER_OF_OWNERS"),
            terminationDate = props.optLongOrNull("TERMINATION_DATE"),
            terminationTypeDescription = props.optStringOrNull("TERMINATION_TYPE_DESCRIPTION"),
            geometryGeoJson = geometry.toString(),
            bboxMinLon = bbox[0],
            bboxMinLat = bbox[1],
            bboxMaxLon = bbox[2],
            bboxMaxLat = bbox[3],
        )
    }

    /** Streams [file], keeping only [layer]'s features and decoding one feature at a
     *  time; the streaming counterpart to [parseMapFeaturesForLayer], which parses the
     *  entire page as one [JSONObject] tree. */
    fun parseMapFeaturesForLayerIn(file: File, layer: MapFeatureLayer): List<MapFeature> {
        // No capacity hint, because the feature count is unknown until the file has been scanned.
        val out = ArrayList<MapFeature>()
        forEachFeatureIn(file) { feature ->
            if ((feature.optJSONObject("properties")?.optString("__layer", "") ?: "") == layer.key) {
                parseMapFeature(feature, layer)?.let { out.add(it) }
            }
        }
        return out
    }

    /** Parses every feature of [geoJson], tagging each with [layer]. */
    fun parseMapFeatures(geoJson: String, layer: MapFeatureLayer): List<MapFeature> {
        val features = JSONObject(geoJson).optJSONArray("features") ?: return emptyList()
        val out = ArrayList<MapFeature>(features.length())
        for (i in 0 until features.length()) {
            parseMapFeature(features.getJSONObject(i), layer)?.let { out.add(it) }
        }
        return out
    }

    /**
     * Parses only this layer's features from a (possibly mixed-layer) GeoJSON page, selected by
     * each feature's "__layer" property.
     */
    fun parseMapFeaturesForLayer(geoJson: String, layer: MapFeatureLayer): List<MapFeature> {
        val features = JSONObject(geoJson).optJSONArray("features") ?: return emptyList()
        val out = ArrayList<MapFeature>(features.length())
        for (i in 0 until features.length()) {
            val feature = features.getJSONObject(i)
            if ((feature.optJSONObject("properties")?.optString("__layer", "") ?: "") != layer.key) continue
            parseMapFeature(feature, layer)?.let { out.add(it) }
        }
        return out
    }

    /**
     * OBJECTID is required. Features without it return null.
     */
    fun parseMapFeature(feature: JSONObject, layer: MapFeatureLayer): MapFeature? {
        val props = feature.optJSONObject("properties") ?: return null
        val geometry = feature.optJSONObject("geometry") ?: return null
        // The bbox comes from the unsimplified geometry, so it bounds the full shape even when the
        // stored geometry is reduced.
        val bbox = bboxOf(geometry) ?: return null
        return MapFeature(
            layerKey = layer.key,
            featureId = props.optLongOrNull("OBJECTID") ?: return null,
            name = props.optStringOrNull(layer.nameField)?.trim(),
            propertiesJson = props.toString(),
            geometryGeoJson = GeometrySimplifier.simplifyIfLarge(geometry).toString(),
            isPoint = layer.isPoint,
            bboxMinLon = bbox[0],
            bboxMinLat = bbox[1],
            bboxMaxLon = bbox[2],
            bboxMaxLat = bbox[3],
        )
    }

    /** Computes `[minX, minY, maxX, maxY]` for common GeoJSON geometries, or null if unsupported. */
    fun bboxOf(geometry: JSONObject): DoubleArray? {
        // Only the first two numbers of each position are read, so a third (z) value is ignored.
        // Other types, such as LineString, return null.
        val type = geometry.optString("type")
        val coords = geometry.optJSONArray("coordinates") ?: return null
        var minX = Double.POSITIVE_INFINITY
        var minY = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY
        var maxY = Double.NEGATIVE_INFINITY

        fun visit(x: Double, y: Double) {
            if (x < minX) minX = x
            if (x > maxX) maxX = x
            if (y < minY) minY = y
            if (y > maxY) maxY = y
        }

        fun visitRing(ring: JSONArray) {
            for (i in 0 until ring.length()) {
                val pt = ring.getJSONArray(i)
                visit(pt.getDouble(0), pt.getDouble(1))
            }
        }
        when (type) {
            "Polygon" -> for (r in 0 until coords.length()) visitRing(coords.getJSONArray(r))
            "Point" -> visit(coords.getDouble(0), coords.getDouble(1))
            "MultiPolygon" ->
                for (p in 0 until coords.length()) {
                    val poly = coords.getJSONArray(p)
                    for (r in 0 until poly.length()) visitRing(poly.getJSONArray(r))
                }
            else -> return null
        }
        // Nothing was visited, so min is still +Infinity and max is -Infinity. An example is a
        // Polygon whose coordinates are [].
        if (minX > maxX) return null // empty geometry
        // Order is minX, minY, maxX, maxY, the same order as a GeoJSON bbox.
        return doubleArrayOf(minX, minY, maxX, maxY)
    }

    // --- Small JSON helpers that treat a missing key and JSON null as absent. ---

    private fun JSONObject.optLongOrNull(key: String): Long? =
        if (isNull(key) || !has(key)) null else optLong(key)

    private fun JSONObject.optIntOrNull(key: String): Int? =
        if (isNull(key) || !has(key)) null else optInt(key)

    /**
     * A present but non-numeric value gives NaN here, not null.
     */
    private fun JSONObject.optDoubleOrNull(key: String): Double? =
        if (isNull(key) || !has(key)) null else optDouble(key)

    /**
     * Empty and whitespace-only strings are also mapped to null.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key) || !has(key)) null else optString(key).ifBlank { null }

    /**
     * Streams every feature object in a GeoJSON FeatureCollection file without materialising the
     * whole file as one [JSONObject]. This walks the file in 64K-character reads, scans to the `"features"`
     * key, and parses one feature object at a time, invoking [onFeature] for each. Handles
     * strings/escapes so braces inside attribute values can't desync the depth count. Features
     * that fail to parse are skipped. Tolerates a missing `features` key by yielding nothing.
     * Returns the number of features produced.
     */
    fun forEachFeatureIn(file: File, onFeature: (JSONObject) -> Unit): Int {
        // Counts only features that parsed and whose callback returned normally.
        var count = 0
        var depth = 0
        var inString = false
        var escaped = false
        var arrayClosed = false
        val current = StringBuilder()
        // Feed one decoded char through the feature scanner.
        fun consume(c: Char) {
            // Whatever follows the closed features array, such as a trailing properties object,
            // is not a feature.
            if (arrayClosed) return
            val wasInString = inString
            // The character after a backslash is taken literally, so \" inside a value does not
            // end the string.
            if (escaped) {
                escaped = false
            } else if (inString && c == '\\') {
                escaped = true
            } else if (inString && c == '"') {
                inString = false
            } else if (c == '"' && !inString) {
                inString = true
            }
            // wasInString keeps a brace that sits directly after a closing quote from being read
            // as markup inside the string.
            if (!inString && !wasInString && depth == 0 && c == '{') {
                // Start of a new feature object.
                depth = 1
                current.setLength(0)
                current.append(c)
            } else if (depth > 0) {
                current.append(c)
                // Only braces outside strings change depth. For example, a value "a{b" leaves
                // depth unchanged.
                if (!inString && !escaped) {
                    if (c == '{') {
                        depth++
                    } else if (c == '}') {
                        depth--
                        if (depth == 0) {
                            // Exceptions thrown by onFeature itself are swallowed here too, and
                            // that feature is not counted.
                            try {
                                onFeature(JSONObject(current.toString()))
                                count++
                            } catch (e: Exception) {
                                // A malformed feature is skipped, not fatal.
                            }
                        }
                    }
                }
            } else if (!inString && depth == 0 && c == ']') {
                // End of the features array; no further chunks are read.
                arrayClosed = true
            }
        }
        // Bytes are UTF-8-decoded to Char on the fly (no String of the whole file). A header tail
        // is kept while we look for the `"features"` marker, then the remainder is scanned.
        val tail = StringBuilder()
        FileInputStream(file).use { fileStream ->
            InputStreamReader(fileStream, Charsets.UTF_8).buffered().use { input ->
                val buf = CharArray(64 * 1024)
                var inHeader = true
                // arrayClosed is checked only between reads; consume ignores the rest of the
                // current buffer.
                while (!arrayClosed) {
                    val n = input.read(buf)
                    if (n < 0) break
                    for (i in 0 until n) {
                        val c = buf[i]
                        if (!inHeader) {
                            consume(c)
                            continue
                        }
                        tail.append(c)
                        // Keeps the last 64 characters, which is enough to hold the 10-character
                        // "features" marker.
                        if (tail.length > 64) tail.delete(0, tail.length - 64)
                        val text = tail.toString()
                        // The search runs after every appended character, so the marker is found
                        // as soon as its closing quote arrives.
                        val idx = text.indexOf("\"features\"")
                        if (idx >= 0) {
                            // Feed whatever followed the `"features"` key to the feature scanner.
                            val rest = text.substring(idx + 10)
                            for (j in rest.indices) consume(rest[j])
                            inHeader = false
                        }
                    }
                }
            }
        }
        return count
    }

}
