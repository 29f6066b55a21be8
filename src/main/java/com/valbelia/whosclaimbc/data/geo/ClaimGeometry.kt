package com.valbelia.whosclaimbc.data.geo

import org.json.JSONArray
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LinearRing

// Point-in-polygon for a claim's GeoJSON geometry (Polygon or MultiPolygon,
// lon/lat). Uses JTS's covers() (boundary-inclusive) so a point exactly on an
// edge/vertex still matches.
object ClaimGeometry {
    private val factory = GeometryFactory()

    // Accepts a GeoJSON geometry object, e.g.
    // {"type":"Polygon","coordinates":[[[lon,lat],...]]} or MultiPolygon.
    // Returns null for other types or if the string can't be parsed.
    fun parse(geometryGeoJson: String): Geometry? {
        return try {
            val obj = JSONObject(geometryGeoJson)
            // optString gives an empty string when "type" is absent, so such input falls through
            // to null.
            when (obj.optString("type")) {
                "Polygon" -> {
                    val rings = obj.getJSONArray("coordinates")
                    val jtsRings = (0 until rings.length()).map { i ->
                        ring(rings.getJSONArray(i))
                    }
                    // The first ring is the shell and any later rings become holes, following
                    // GeoJSON ring order.
                    if (jtsRings.size == 1) factory.createPolygon(jtsRings[0])
                    else factory.createPolygon(jtsRings[0], jtsRings.drop(1).toTypedArray())
                }
                "MultiPolygon" -> {
                    val polys = obj.getJSONArray("coordinates")
                    val jtsPolys = (0 until polys.length()).map { i ->
                        val rings = polys.getJSONArray(i)
                        val jtsRings = (0 until rings.length()).map { j ->
                            ring(rings.getJSONArray(j))
                        }
                        if (jtsRings.size == 1) factory.createPolygon(jtsRings[0])
                        else factory.createPolygon(jtsRings[0], jtsRings.drop(1).toTypedArray())
                    }
                    factory.createMultiPolygon(jtsPolys.toTypedArray())
                }
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    // x = longitude, y = latitude.
    fun contains(geometry: Geometry, lon: Double, lat: Double): Boolean {
        // The point is built lon-first to match the parsed rings. Swapping the arguments would
        // silently test the wrong location.
        val pt = factory.createPoint(Coordinate(lon, lat))
        return geometry.covers(pt)
    }

    private fun ring(ringJson: JSONArray): LinearRing {
        val coords = Array(ringJson.length()) { i ->
            val pt = ringJson.getJSONArray(i)
            // Only x and y are read, so any third (altitude) element is ignored.
            Coordinate(pt.getDouble(0), pt.getDouble(1))
        }
        return factory.createLinearRing(coords)
    }
}
