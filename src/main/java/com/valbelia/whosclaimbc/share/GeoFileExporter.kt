package com.valbelia.whosclaimbc.share

import java.util.Locale

/**
 * Writes tracks and waypoints as KML or GPX text. The view models save the text in cacheDir and
 * share it through the FileProvider.
 */
object GeoFileExporter {

    /** File formats offered by the export dialogs, in this order. */
    enum class Format(val label: String, val extension: String) {
        KML("KML (Google Earth)", ".kml"),
        GPX("GPX (GPS Exchange)", ".gpx"),
    }

    /**
     * Turns a track or waypoint name into a single file-name component. Path separators and NUL
     * become underscores, so the name stays one file directly in cacheDir; "a/b" gives "a_b".
     * Exporting the same name again overwrites the earlier file.
     */
    fun exportFileStem(name: String): String =
        name.replace(Regex("[/\\\\\\u0000]"), "_")

    /** One track position; [altitude] in metres, null when the fix had none. */
    data class Point(val lat: Double, val lon: Double, val altitude: Double?)

    /** A KML document with the track as one LineString placemark. */
    fun trackKml(name: String, points: List<Point>): String {
        // KML coordinates are lon,lat[,alt], one tuple per line.
        val coords = points.joinToString("\n") { p ->
            f(p.lon) + "," + f(p.lat) + (p.altitude?.let { "," + f(it) } ?: "")
        }
        return kml(
            name,
            "<Placemark><name>${esc(name)}</name><LineString><tessellate>1</tessellate>" +
                "<coordinates>\n$coords\n</coordinates></LineString></Placemark>",
        )
    }

    /** A GPX 1.1 document with the track as one segment. */
    fun trackGpx(name: String, points: List<Point>): String {
        val pts = points.joinToString("\n") { p ->
            "<trkpt lat=\"${f(p.lat)}\" lon=\"${f(p.lon)}\">" +
                (p.altitude?.let { "<ele>${f(it)}</ele>" } ?: "") + "</trkpt>"
        }
        return gpx("<trk><name>${esc(name)}</name><trkseg>\n$pts\n</trkseg></trk>")
    }

    /** A KML document with the waypoint as one Point placemark. */
    fun waypointKml(name: String, lat: Double, lon: Double): String = kml(
        name,
        "<Placemark><name>${esc(name)}</name><Point><coordinates>${f(lon)},${f(lat)}</coordinates></Point></Placemark>",
    )

    /** A GPX 1.1 document with the waypoint as one wpt. */
    fun waypointGpx(name: String, lat: Double, lon: Double): String =
        gpx("<wpt lat=\"${f(lat)}\" lon=\"${f(lon)}\"><name>${esc(name)}</name></wpt>")

    private fun kml(name: String, body: String) =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>${esc(name)}</name>\n" +
            body + "\n</Document></kml>\n"

    private fun gpx(body: String) =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<gpx version=\"1.1\" creator=\"Who's Claim BC\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n" +
            body + "\n</gpx>\n"

    /** Locale.US keeps a dot as the decimal separator; seven decimals is about a centimetre. */
    private fun f(v: Double) = String.format(Locale.US, "%.7f", v).trimEnd('0').trimEnd('.')

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;")
}
