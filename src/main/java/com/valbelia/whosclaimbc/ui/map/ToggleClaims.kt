/*
 * Flips the saved show-claims preference to the opposite of its current state.
 */
package com.valbelia.whosclaimbc.ui.map

import androidx.compose.runtime.State

import com.valbelia.whosclaimbc.settings.MapPreferences

internal suspend fun toggleClaims(mapPrefs: MapPreferences, showClaims: State<Boolean>) {
    mapPrefs.setShowClaims(!showClaims.value)
}
