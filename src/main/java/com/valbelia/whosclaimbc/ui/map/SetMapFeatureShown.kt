package com.valbelia.whosclaimbc.ui.map

import com.valbelia.whosclaimbc.settings.MapPreferences

/**
 * Saves whether the map-feature layer [key] is shown.
 */
suspend fun setMapFeatureShown(mapPrefs: MapPreferences, key: String, show: Boolean) {
    mapPrefs.setShowMapFeature(key, show)
}
