package com.valbelia.whosclaimbc.track

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Settings for the track recorder, persisted via Jetpack DataStore
 * Preferences. Exposes flows so callers can react to changes.
 */
class TrackSettings(private val context: Context) {
    /**
     * Seconds between recorded points. The default is 5 when unset, and the setter clamps to
     * 1..60.
     */
    val pointIntervalSeconds: Flow<Int> =
        context.trackDataStore.data.map { it[KEY_INTERVAL] ?: 5 }

    /**
     * Minimum distance (in metres) between recorded track points.
     * Defaults to 10 m when unset.
     */
    val minDistanceMeters: Flow<Float> =
        context.trackDataStore.data.map { it[KEY_MIN_DIST] ?: 10f }

    suspend fun setPointIntervalSeconds(seconds: Int) {
        // Out-of-range input is clamped, not rejected: 0 stores 1, and 90 stores 60.
        context.trackDataStore.edit { it[KEY_INTERVAL] = seconds.coerceIn(1, 60) }
    }

    suspend fun setMinDistanceMeters(meters: Float) {
        // Negative input stores 0, and 1500 stores 1000.
        context.trackDataStore.edit { it[KEY_MIN_DIST] = meters.coerceIn(0f, 1000f) }
    }

    companion object {
        /**
         * These key names identify the stored values; renaming one loses what was saved under it.
         */
        private val KEY_INTERVAL = intPreferencesKey("track_interval_seconds")
        private val KEY_MIN_DIST = floatPreferencesKey("track_min_distance_meters")
    }
}
