/*
 * Closed set of three placemark shapes, each with an optional name, so a when over them is
 * exhaustive.
 */
package com.valbelia.whosclaimbc.data.kml

/** One placemark geometry, coordinate pairs stored as (lat, lon). */
sealed interface KmlFeature {
    val name: String?

    data class Point(val lat: Double, val lon: Double, override val name: String? = null) : KmlFeature

    data class LineString(
        val points: List<Pair<Double, Double>>,
        override val name: String? = null,
    ) : KmlFeature

    /**
     * Holes default to empty, so a plain polygon needs only its outer ring.
     */
    data class Polygon(
        val outerRing: List<Pair<Double, Double>>,
        val holes: List<List<Pair<Double, Double>>> = emptyList(),
        override val name: String? = null,
    ) : KmlFeature
}
