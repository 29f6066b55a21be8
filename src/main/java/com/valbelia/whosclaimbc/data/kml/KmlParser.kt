package com.valbelia.whosclaimbc.data.kml

/**
 * Minimal string-scanning KML parser: <Placemark> elements containing <name>, and either
 * <Point>, <LineString>, or <Polygon><outerBoundaryIs>/<innerBoundaryIs>.
 *
 * Not a general KML parser: no namespace handling, no nesting resolution, no kmz.
 *
 * Each whitespace-separated tuple of a <coordinates> block is read as comma-separated
 * lon,lat[,alt], and the pair is returned as (lat, lon).
 */
object KmlParser {

    fun parse(kml: String): List<KmlFeature> {
        val features = mutableListOf<KmlFeature>()
        // A placemark with no usable geometry is dropped, so the result can hold fewer features
        // than there are placemarks.
        for (placemark in extractAll(kml, "Placemark", "</Placemark>")) {
            val name = firstMatch(placemark, "name", "</name>")?.trim()
            val geometry = parsePlacemark(placemark, name) ?: continue
            features.add(geometry)
        }
        return features
    }

    /**
     * The order sets precedence: a placemark holding several geometries yields only the first
     * found of Point, LineString, Polygon.
     */
    private fun parsePlacemark(block: String, name: String?): KmlFeature? {
        pointBlock(block)?.let { return KmlFeature.Point(it.first, it.second, name) }
        lineBlock(block)?.let { return KmlFeature.LineString(it, name) }
        polyBlock(block)?.let { return KmlFeature.Polygon(it.first, it.second, name) }
        return null
    }

    private fun pointBlock(block: String): Pair<Double, Double>? {
        val point = firstMatch(block, "Point", "</Point>") ?: return null
        val coords = firstMatch(point, "coordinates", "</coordinates>") ?: return null
        return firstCoordinate(coords)
    }

    private fun lineBlock(block: String): List<Pair<Double, Double>>? {
        val line = firstMatch(block, "LineString", "</LineString>") ?: return null
        val coords = firstMatch(line, "coordinates", "</coordinates>") ?: return null
        return coordinatesToPairs(coords).takeIf { it.isNotEmpty() }
    }

    private fun polyBlock(block: String): Pair<List<Pair<Double, Double>>, List<List<Pair<Double, Double>>>>? {
        val poly = firstMatch(block, "Polygon", "</Polygon>") ?: return null

        val outerBlock = firstMatch(poly, "outerBoundaryIs", "</outerBoundaryIs>") ?: return null
        val outerCoords = firstMatch(outerBlock, "coordinates", "</coordinates>") ?: return null
        val outerRing = coordinatesToPairs(outerCoords)
        // An outer ring with no parseable pairs rejects the whole polygon, while empty or missing
        // inner rings are only skipped.
        if (outerRing.isEmpty()) return null

        val holes = mutableListOf<List<Pair<Double, Double>>>()
        for (inner in extractAll(poly, "innerBoundaryIs", "</innerBoundaryIs>")) {
            val coords = firstMatch(inner, "coordinates", "</coordinates>") ?: continue
            val ring = coordinatesToPairs(coords)
            if (ring.isNotEmpty()) holes.add(ring)
        }
        return outerRing to holes
    }

    // --- tag scanning ------------------------------------------------------
    // The opening tag may carry attributes (<Point id="...">), so scan for "<tag"
    // and take content from just past the next '>' up to the close tag.

    /** Index just inside the opening tag for [openTag], or -1 if absent/unterminated. */
    private fun contentStartOf(text: String, openTag: String, from: Int = 0): Int {
        // This is a plain prefix search, so any tag whose name starts with openTag also matches.
        val start = text.indexOf("<$openTag", from)
        if (start < 0) return -1
        val gt = text.indexOf('>', start)
        if (gt < 0) return -1
        return gt + 1
    }

    private fun firstMatch(text: String, openTag: String, closeTag: String): String? {
        val content = contentStartOf(text, openTag)
        if (content < 0) return null
        // The close tag is searched from the content start, so a nested element of the same name
        // ends the match at its first close tag.
        val end = text.indexOf(closeTag, content)
        if (end < 0) return null
        return text.substring(content, end)
    }

    private fun extractAll(text: String, openTag: String, closeTag: String): List<String> {
        val out = mutableListOf<String>()
        var cursor = 0
        while (true) {
            val content = contentStartOf(text, openTag, cursor)
            if (content < 0) break
            val end = text.indexOf(closeTag, content)
            if (end < 0) break
            out.add(text.substring(content, end))
            // Resume past the close tag so matches never overlap.
            cursor = end + closeTag.length
        }
        return out
    }

    private fun coordinatesToPairs(coords: String): List<Pair<Double, Double>> =
        coords.trim().split(Regex("\\s+")).mapNotNull {
            val parts = it.split(',')
            if (parts.size < 2) return@mapNotNull null
            val lon = parts[0].toDoubleOrNull() ?: return@mapNotNull null
            val lat = parts[1].toDoubleOrNull() ?: return@mapNotNull null
            lat to lon
        }

    private fun firstCoordinate(coords: String): Pair<Double, Double>? =
        coordinatesToPairs(coords).firstOrNull()
}
