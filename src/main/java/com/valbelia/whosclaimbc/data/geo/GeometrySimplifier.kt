/*
 * Shrinks oversized Polygon or MultiPolygon GeoJSON in stages until its serialized text fits under
 * MAX_ROW_BYTES characters. simplifyIfLarge first runs prepare, which drops rings under the area
 * floor and thins the rest by a fixed stride. It then runs runJtsPass, which parses the geometry
 * through ClaimGeometry.parse, applies TopologyPreservingSimplifier and writes the result back to
 * GeoJSON. Each retry raises the tolerance and lowers the vertex target. Sizes are always compared
 * as serialized string lengths, and the shortest candidate seen so far is what comes back when no
 * candidate fits.
 */
package com.valbelia.whosclaimbc.data.geo

import org.json.JSONArray
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.LinearRing
import org.locationtech.jts.geom.MultiPolygon
import org.locationtech.jts.geom.Polygon
import org.locationtech.jts.simplify.TopologyPreservingSimplifier

// Shrinks large Polygon/MultiPolygon GeoJSON geometries toward MAX_ROW_BYTES by dropping
// small rings, decimating vertices and simplifying with JTS.
object GeometrySimplifier {
    /**
     * Geometries whose serialized text is at or under this many characters are returned unchanged.
     */
    const val SIMPLIFY_THRESHOLD = 256 * 1024
    private const val MAX_ROW_BYTES = 512 * 1024
    /**
     * This is in degrees because coordinates are lon/lat. Across the passes it grows 0.0002,
     * 0.001, 0.005, 0.025.
     */
    private const val TOLERANCE_DEG = 0.0002
    private const val MIN_RING_AREA_M2 = 10_000.0
    private const val MAX_TOTAL_VERTICES = 10_000

    fun simplifyIfLarge(geometry: JSONObject): JSONObject {
        if (geometry.toString().length <= SIMPLIFY_THRESHOLD) return geometry

        var pass = 0
        var prepared = prepare(geometry)
        // best holds the shortest candidate so far. It starts as the original unless prepare
        // already made it shorter.
        var best = if (prepared.toString().length < geometry.toString().length) prepared else geometry
        var tolerance = TOLERANCE_DEG
        var targetVertices = MAX_TOTAL_VERTICES

        while (true) {
            runJtsPass(prepared, tolerance)?.let { out ->
                if (out.toString().length < best.toString().length) best = out
                // The first JTS result under the cap wins at once, even if a later pass could be
                // smaller.
                if (out.toString().length <= MAX_ROW_BYTES) return out
            }

            // The post-increment allows exactly four JTS passes. Their vertex targets are 10,000,
            // 2,500, 625 and then 500, where the floor takes over from 156.
            if (pass++ >= 3) return best
            tolerance *= 5.0
            targetVertices = (targetVertices / 4).coerceAtLeast(500)
            prepared = prepare(geometry, targetVertices)
            if (prepared.toString().length < best.toString().length) best = prepared
        }
    }

    // Parses, simplifies and re-serializes; any failure yields null.
    private fun runJtsPass(prepared: JSONObject, tolerance: Double): JSONObject? {
        return try {
            // parse returns null for anything but Polygon and MultiPolygon, so other types never
            // yield a JTS result and best stays as prepared.
            val parsed = ClaimGeometry.parse(prepared.toString()) ?: return null
            val simplified = simplify(parsed, tolerance) ?: return null
            // toGeoJson throws on other geometry types, and that throw is caught below as a null
            // result.
            simplified.toGeoJson()
        } catch (e: Throwable) {
            null
        }
    }

    // Drops rings under MIN_RING_AREA_M2 and decimates the rest to roughly targetVertices in total.
    private fun prepare(geometry: JSONObject, targetVertices: Int = MAX_TOTAL_VERTICES): JSONObject {
        val type = geometry.optString("type")
        if (type != "Polygon" && type != "MultiPolygon") return geometry
        val coords = geometry.optJSONArray("coordinates") ?: return geometry

        var sourceVertices = 0
        val kept = mutableListOf<JSONArray>()
        // The first walk only counts vertices in the surviving rings, so the stride can be chosen
        // before anything is built.
        forEachRing(coords, type) { ring ->
            if (ringAreaM2(ring) >= MIN_RING_AREA_M2) {
                kept.add(ring)
                sourceVertices += ring.length()
            }
        }
        // If every ring is below the area floor, the original is kept rather than emitting empty
        // coordinates.
        if (kept.isEmpty()) return geometry

        // This is ceiling division. For example, 25,000 vertices with a target of 10,000 gives
        // (25,000 + 9,999) / 10,000 = 3, so every third point is kept.
        val stride = (sourceVertices + targetVertices - 1) / targetVertices

        return JSONObject()
            .put("type", type)
            .also { obj ->
                if (type == "Polygon") {
                    obj.put(
                        "coordinates",
                        JSONArray().also { rings -> kept.forEach { rings.put(decimateRing(it, stride)) } }
                    )
                } else {
                    // The MultiPolygon branch walks coords again because kept lost the grouping
                    // into polygons. Any polygon left with no ring is omitted.
                    obj.put(
                        "coordinates",
                        JSONArray().also { polys ->
                            for (pi in 0 until coords.length()) {
                                val polygon = coords.getJSONArray(pi)
                                val polyRings = JSONArray()
                                for (ri in 0 until polygon.length()) {
                                    val ring = polygon.getJSONArray(ri)
                                    if (ringAreaM2(ring) >= MIN_RING_AREA_M2) {
                                        polyRings.put(decimateRing(ring, stride))
                                    }
                                }
                                if (polyRings.length() > 0) polys.put(polyRings)
                            }
                        }
                    )
                }
            }
    }

    private inline fun forEachRing(coords: JSONArray, type: String, block: (JSONArray) -> Unit) {
        if (type == "Polygon") {
            for (ri in 0 until coords.length()) block(coords.getJSONArray(ri))
        } else {
            for (pi in 0 until coords.length()) {
                val polygon = coords.getJSONArray(pi)
                for (ri in 0 until polygon.length()) block(polygon.getJSONArray(ri))
            }
        }
    }

    /**
     * Keeps indices 0, stride, 2·stride and so on before the closing point, then re-adds that
     * point so the ring stays closed. For example, 10 closed points at stride 3 keep 0, 3, 6 and
     * 9.
     */
    private fun decimateRing(ring: JSONArray, stride: Int): JSONArray {
        if (stride <= 1) return ring
        val length = ring.length()
        val closed = samePoint(ring.getJSONArray(0), ring.getJSONArray(length - 1))
        val last = if (closed) length - 1 else length
        val out = JSONArray()
        var i = 0
        while (i < last) {
            out.put(ring.getJSONArray(i))
            i += stride
        }
        if (closed) out.put(ring.getJSONArray(length - 1))
        // If too few points remain to form a ring (4 when closed, 3 when open), the ring is
        // returned undecimated.
        return if (out.length() < if (closed) 4 else 3) ring else out
    }

    private fun samePoint(a: JSONArray, b: JSONArray): Boolean =
        a.getDouble(0) == b.getDouble(0) && a.getDouble(1) == b.getDouble(1)

    /**
     * Applies the shoelace formula after scaling degrees to metres at the ring's mean latitude.
     * The absolute value makes winding order irrelevant. For example, a 0.001° square at 49° N is
     * about 110.6 m × 73.0 m ≈ 8,075 m², which falls under the floor.
     */
    private fun ringAreaM2(ring: JSONArray): Double {
        val n = ring.length()
        if (n < 3) return 0.0
        var meanLat = 0.0
        for (i in 0 until n) meanLat += ring.getJSONArray(i).getDouble(1)
        meanLat /= n
        val mPerDegLat = 110_574.0
        val mPerDegLon = 111_320.0 * kotlin.math.cos(Math.toRadians(meanLat))
        var sum = 0.0
        for (i in 0 until n) {
            val a = ring.getJSONArray(i)
            // The wrap to index 0 closes open rings. For closed rings this final term is zero.
            val b = ring.getJSONArray((i + 1) % n)
            val xa = a.getDouble(0) * mPerDegLon
            val ya = a.getDouble(1) * mPerDegLat
            val xb = b.getDouble(0) * mPerDegLon
            val yb = b.getDouble(1) * mPerDegLat
            sum += xa * yb - xb * ya
        }
        return kotlin.math.abs(sum) / 2.0
    }

    private fun simplify(geom: Geometry, tolerance: Double) =
        TopologyPreservingSimplifier.simplify(geom, tolerance)

    /**
     * Writes the exterior ring first and then the holes, the layout parse reads back.
     */
    private fun Geometry.toGeoJson(): JSONObject =
        when (this) {
            is Polygon -> JSONObject()
                .put("type", "Polygon")
                .put(
                    "coordinates",
                    JSONArray().also { rings ->
                        rings.put(ringArray(exteriorRing))
                        for (i in 0 until numInteriorRing) {
                            rings.put(ringArray(getInteriorRingN(i)))
                        }
                    }
                )
            is MultiPolygon -> JSONObject()
                .put("type", "MultiPolygon")
                .put(
                    "coordinates",
                    JSONArray().also { polygons ->
                        for (i in 0 until numGeometries) {
                            // Every component of a JTS MultiPolygon is a Polygon, so this cast
                            // holds.
                            val poly = getGeometryN(i) as Polygon
                            polygons.put(
                                JSONArray().also { rings ->
                                    rings.put(ringArray(poly.exteriorRing))
                                    for (j in 0 until poly.numInteriorRing) {
                                        rings.put(ringArray(poly.getInteriorRingN(j)))
                                    }
                                }
                            )
                        }
                    }
                )
            else -> throw IllegalArgumentException("unsupported geometry type: ${this::class.java}")
        }

    private fun ringArray(ring: LinearRing): JSONArray =
        JSONArray().also { arr ->
            for (coord: Coordinate in ring.coordinates) {
                // Writes x then y, which is lon then lat in GeoJSON order.
                arr.put(JSONArray().put(coord.x).put(coord.y))
            }
        }
}
