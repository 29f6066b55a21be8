/*
 * Flips the saved historical-claims preference, writing the opposite of the state's current value.
 */
package com.valbelia.whosclaimbc.ui.map

import androidx.compose.runtime.State

import com.valbelia.whosclaimbc.settings.MapPreferences

internal suspend fun toggleHistoricalClaims(mapPrefs: MapPreferences, showHistorical: State<Boolean>) {
    mapPrefs.setShowHistoricalClaims(!showHistorical.value)
}
