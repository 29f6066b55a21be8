package com.valbelia.whosclaimbc.settings

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.valbelia.whosclaimbc.share.MapProvider
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The single DataStore behind [AppPreferences]. */
internal val Context.appDataStore by preferencesDataStore(name = "whos-claim-app-prefs")

/**
 * Reads and writes the user's settings (theme, default-district, share provider)
 * via DataStore, backed by [appDataStore].
 */
class AppPreferences(private val context: Context) {
	/** Emits the persisted [AppTheme], defaulting to [AppTheme.SYSTEM] until one is set. */
	val theme: Flow<AppTheme> = context.appDataStore.data.map { prefs ->
		AppTheme.valueOf(prefs[KEY_THEME] ?: "SYSTEM")
	}
	/** Emits the persisted share-button [MapProvider], defaulting to [MapProvider.GOOGLE_MAPS] when unset or unknown. */
	val shareProvider: Flow<MapProvider> = context.appDataStore.data.map { prefs ->
		runCatching { MapProvider.valueOf(prefs[KEY_SHARE_PROVIDER] ?: "") }
			.getOrDefault(MapProvider.GOOGLE_MAPS)
	}
	/** Emits the persisted default-district abbreviation, or null. */
	val defaultDistrictAbbr: Flow<String?> = context.appDataStore.data.map { prefs ->
		prefs[KEY_DEFAULT_DISTRICT]
	}
	/** Persists [theme]. */
	suspend fun setTheme(theme: AppTheme) {
		// Stores the constant's name, which the theme flow parses back with AppTheme.valueOf, so
		// renaming an AppTheme constant changes what earlier saved values read as.
		context.appDataStore.edit { it[KEY_THEME] = theme.name }
	}
	/** Persists [provider]. */
	suspend fun setShareProvider(provider: MapProvider) {
		// Stored by name; a name that no longer matches a MapProvider constant reads back as
		// GOOGLE_MAPS.
		context.appDataStore.edit { it[KEY_SHARE_PROVIDER] = provider.name }
	}
	/** Persists [abbr], or clears the default-district if null. */
	suspend fun setDefaultDistrict(abbr: String?) {
		context.appDataStore.edit {
			// Removing the key, rather than writing a placeholder, is what makes
			// defaultDistrictAbbr emit null again.
			if (abbr == null) it.remove(KEY_DEFAULT_DISTRICT)
			else it[KEY_DEFAULT_DISTRICT] = abbr
		}
	}
	/** Stores [AppPreferences]'s internal keys. */
	companion object {
		/** Backs [theme]. */
		private val KEY_THEME: Preferences.Key<String> = stringPreferencesKey("app_theme")
		/** Backs [shareProvider]. */
		private val KEY_SHARE_PROVIDER: Preferences.Key<String> = stringPreferencesKey("share_provider")
		/** Backs [defaultDistrictAbbr]. */
		private val KEY_DEFAULT_DISTRICT: Preferences.Key<String> = stringPreferencesKey("default_district")
	}
}
