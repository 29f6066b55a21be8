package com.valbelia.whosclaimbc.data.district

import org.json.JSONArray
import org.json.JSONObject

/**
 * Minimal GeoJSON Polygon / MultiPolygon helpers.
 *
 * Assumes GeoJSON coordinates are [lon, lat]. Ring orientation is not validated;
 * for point-in-ring tests the orientation does not matter.
 */
object DistrictGeometry {

    data class Point(val lon: Double, val lat: Double)

    /**
     * Returns the first ring (outer or hole) in [geometry] that contains [point],
     * as a JSONArray of [lon, lat] vertices, or null if no ring contains it.
     * Holes are treated like any other ring and are not subtracted.
     */
    fun containingRing(geometry: JSONObject, point: Point): JSONArray? {
        val type = geometry.optString("type")
        val coords = geometry.optJSONArray("coordinates") ?: return null
        /**
         * Geometry types other than these two return null.
         */
        when (type) {
            "Polygon" -> {
                for (r in 0 until coords.length()) {
                    val ring = coords.getJSONArray(r)
                    // The first match in document order wins, and it may be a hole.
                    if (contains(ring, point)) return ring
                }
            }
            "MultiPolygon" -> {
                for (poly in 0 until coords.length()) {
                    val polygon = coords.getJSONArray(poly)
                    for (r in 0 until polygon.length()) {
                        val ring = polygon.getJSONArray(r)
                        if (contains(ring, point)) return ring
                    }
                }
            }
        }
        return null
    }

    /**
     * Average of the vertices of the ring with the most vertices, as an
     * approximation of the polygon centroid.
     */
    fun centroid(geometry: JSONObject): Point? {
        // The ring is chosen by vertex count, not area. For [[0,0],[2,0],[2,2],[0,2],[0,0]] the
        // last vertex is skipped, which gives (1.0, 1.0).
        val ring = largestRing(geometry) ?: return null
        var sumLon = 0.0
        var sumLat = 0.0
        var n = 0
        for (i in 0 until ring.length()) {
            val v = ring.getJSONArray(i)
            // Skip the closing vertex (duplicate of the first) so it isn't
            // double-counted in the average.
            if (i == ring.length() - 1) break
            sumLon += v.getDouble(0)
            sumLat += v.getDouble(1)
            n++
        }
        // This happens when the ring has fewer than two vertices.
        if (n == 0) return null
        return Point(sumLon / n, sumLat / n)
    }

    private fun largestRing(geometry: JSONObject): JSONArray? {
        val type = geometry.optString("type")
        val coords = geometry.optJSONArray("coordinates") ?: return null
        var best: JSONArray? = null
        var bestVerts = 0
        fun consider(ring: JSONArray) {
            // Strict comparison, so on a tie the earlier ring is kept.
            if (ring.length() > bestVerts) {
                bestVerts = ring.length()
                best = ring
            }
        }
        when (type) {
            "Polygon" -> {
                for (r in 0 until coords.length()) consider(coords.getJSONArray(r))
            }
            "MultiPolygon" -> {
                for (poly in 0 until coords.length()) {
                    val p = coords.getJSONArray(poly)
                    for (r in 0 until p.length()) consider(p.getJSONArray(r))
                }
            }
        }
        return best
    }

    /** Ray casting; ring is a JSONArray of [lon, lat] vertices. */
    private fun contains(ring: JSONArray, p: Point): Boolean {
        var inside = false
        val n = ring.length()
        // j starts at the last vertex, so the first edge tested is the closing edge. In a closed
        // ring that edge has zero length and never crosses.
        var j = n - 1
        for (i in 0 until n) {
            val xi = ring.getJSONArray(i).getDouble(0)
            val yi = ring.getJSONArray(i).getDouble(1)
            val xj = ring.getJSONArray(j).getDouble(0)
            val yj = ring.getJSONArray(j).getDouble(1)
            // The first clause skips edges with yi == yj, so the division never hits zero. An edge
            // counts only when exactly one end lies above the point. For the square
            // (0,0),(2,0),(2,2),(0,2) and the point (1,1), only the edges at lon 0 and lon 2 span
            // lat 1. Only the lon 2 edge lies east of the point, so inside flips once and ends
            // true.
            val crosses = ((yi > p.lat) != (yj > p.lat)) &&
                (p.lon < (xj - xi) * (p.lat - yi) / (yj - yi) + xi)
            if (crosses) inside = !inside
            j = i
        }
        return inside
    }
}
