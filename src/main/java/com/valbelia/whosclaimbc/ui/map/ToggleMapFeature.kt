package com.valbelia.whosclaimbc.ui.map

import com.valbelia.whosclaimbc.settings.MapPreferences

/**
 * Sets the feature to the given value rather than flipping it.
 */
suspend fun toggleMapFeature(mapPrefs: MapPreferences, key: String, show: Boolean) {
    mapPrefs.setShowMapFeature(key, show)
}
