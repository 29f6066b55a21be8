/*
 * Persists the given district abbreviation as the default in app preferences.
 */
package com.valbelia.whosclaimbc.ui.map

import com.valbelia.whosclaimbc.settings.AppPreferences

suspend fun saveDefaultDistrict(appPrefs: AppPreferences, abbr: String) {
    appPrefs.setDefaultDistrict(abbr)
}
