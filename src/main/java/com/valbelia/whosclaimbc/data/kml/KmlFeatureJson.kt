/*
 * Turns feature lists into a JSON array string and back. Encode writes one object per feature,
 * tagged by a short type key "t", and decode switches on that key to rebuild the matching shape.
 * Coordinate pairs travel as two-element arrays in their stored order, and the private helpers
 * write and read them.
 */
package com.valbelia.whosclaimbc.data.kml

import org.json.JSONArray
import org.json.JSONObject

/**
 * Compact JSON codec for [KmlFeature] lists, built on plain `org.json`.
 */
object KmlFeatureJson {

    fun encode(features: List<KmlFeature>): String {
        val array = JSONArray()
        features.forEach { feature ->
            when (feature) {
                is KmlFeature.Point -> array.put(JSONObject().apply {
                    put("t", "point"); put("lat", feature.lat); put("lon", feature.lon)
                    // The name is written only when non-null, so an unnamed feature produces no
                    // name key.
                    feature.name?.let { put("name", it) }
                })
                is KmlFeature.LineString -> array.put(JSONObject().apply {
                    put("t", "line"); put("pts", pairArray(feature.points))
                    feature.name?.let { put("name", it) }
                })
                is KmlFeature.Polygon -> array.put(JSONObject().apply {
                    put("t", "poly"); put("outer", pairArray(feature.outerRing))
                    // Holes are always written, even when empty, as an array of pair arrays.
                    put("holes", JSONArray().apply { feature.holes.forEach { put(pairArray(it)) } })
                    feature.name?.let { put("name", it) }
                })
            }
        }
        return array.toString()
    }

    fun decode(json: String): List<KmlFeature> {
        val out = mutableListOf<KmlFeature>()
        val array = JSONArray(json)
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            // Objects with a missing or unknown type key fall through the when and are skipped
            // without error.
            when (obj.optString("t")) {
                "point" -> out.add(KmlFeature.Point(obj.getDouble("lat"), obj.getDouble("lon"), obj.optString("name", null)))
                "line" -> out.add(KmlFeature.LineString(readPairArray(obj.getJSONArray("pts")), obj.optString("name", null)))
                "poly" -> {
                    // Holes are optional on read, so JSON without that key decodes to a polygon
                    // with no holes.
                    val holesArr = obj.optJSONArray("holes")
                    out.add(KmlFeature.Polygon(
                        outerRing = readPairArray(obj.getJSONArray("outer")),
                        holes = holesArr?.let { a -> (0 until a.length()).map { readPairArray(a.getJSONArray(it)) } } ?: emptyList(),
                        name = obj.optString("name", null),
                    ))
                }
            }
        }
        return out
    }

    private fun pairArray(pairs: List<Pair<Double, Double>>) = JSONArray().apply {
        pairs.forEach { put(JSONArray().apply { put(it.first); put(it.second) }) }
    }

    private fun readPairArray(a: JSONArray) = (0 until a.length()).map {
        // Only the first two entries of each inner array are read; an inner array with fewer than
        // two makes getDouble throw a JSONException.
        a.getJSONArray(it).let { p -> p.getDouble(0) to p.getDouble(1) }
    }
}
