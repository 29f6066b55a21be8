package com.valbelia.whosclaimbc.track

/** Live state of the track recorder: idle, or a snapshot of the active recording. */
sealed interface TrackLiveState {
    data object Idle : TrackLiveState
    /**
     * Immutable snapshot: every field is a val, so each update means a new instance.
     */
    data class Recording(
        val trackId: Long,
        val distanceMeters: Double,
        val currentSpeedMps: Double,
        val elapsedMillis: Long,
        val pointCount: Int,
    ) : TrackLiveState
}
