package com.valbelia.whosclaimbc.track

/**
 * Pure-math helpers for track statistics.
 */
object TrackStats {
    /**
     * Great-circle distance between two points in metres (haversine formula).
     */
    fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val s1 = Math.sin(dLat / 2.0)
        val s2 = Math.sin(dLon / 2.0)
        val a = s1 * s1 + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * s2 * s2
        val c = 2.0 * Math.asin(Math.sqrt(a))
        // Example: one degree of latitude apart gives about 111,195 m.
        return EARTH_RADIUS_M * c
    }

    /** Format metres as either "12 m" or "1.42 km" depending on magnitude. */
    fun formatDistance(meters: Double): String = if (meters >= 1000) {
        "%.2f km".format(meters / 1000.0)
    } else {
        "%.0f m".format(meters)
    }

    /** Format metres-per-second as km/h with one decimal place. */
    fun formatSpeed(mps: Double): String = "%.1f km/h".format(mps * 3.6)

    /** Format a millisecond duration as HH:MM:SS. */
    fun formatDuration(millis: Long): String {
        // Integer division truncates, so 59,999 ms shows 00:00:59. Hours never wrap at 24, so
        // 90,000 s shows 25:00:00.
        val total = millis / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return "%02d:%02d:%02d".format(h, m, s)
    }

    private const val EARTH_RADIUS_M = 6_371_000.0
}
