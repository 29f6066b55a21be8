/*
 * Flips the leases setting by saving the opposite of the state's current value.
 */
package com.valbelia.whosclaimbc.ui.map

import androidx.compose.runtime.State

import com.valbelia.whosclaimbc.settings.MapPreferences

suspend fun toggleLeases(mapPrefs: MapPreferences, showLeases: State<Boolean>) {
    mapPrefs.setShowLeases(!showLeases.value)
}
