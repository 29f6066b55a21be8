/*
 * Stores the map's second-layer choice and overlay toggles in one Preferences DataStore and
 * exposes each one as a Flow mapped from the store's data stream. Callers collect the flows, and
 * each setter suspends while it edits one key, after which collected flows emit values mapped from
 * the updated preferences. Fixed overlays use named keys from the companion object, while catalog
 * features build their keys as map_show_ plus the feature key, so both sets of keys share one
 * namespace. Keys that are missing fall back to defaults inside each mapping.
 */
package com.valbelia.whosclaimbc.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.valbelia.whosclaimbc.data.arcgis.MapFeatureLayer
import com.valbelia.whosclaimbc.data.arcgis.MapFeatureLayers
import com.valbelia.whosclaimbc.ui.map.SecondLayer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The single DataStore behind [MapPreferences]. */
internal val Context.mapDataStore by preferencesDataStore(name = "whos-claim-map-prefs")

/**
 * Persists user map preferences (second-layer choice, overlay toggles) via
 * DataStore so they survive app restarts.
 */
class MapPreferences(private val context: Context) {

    // A missing key, or a stored name that SecondLayer.fromName cannot resolve, yields CONTOURS.
    val secondLayer: Flow<SecondLayer> = context.mapDataStore.data.map { prefs ->
        SecondLayer.fromName(prefs[KEY_SECOND_LAYER]) ?: SecondLayer.CONTOURS
    }

    // Claims, labels and panning areas are shown by default; historical claims and leases are
    // hidden by default.
    val showClaims: Flow<Boolean> = context.mapDataStore.data.map { prefs ->
        prefs[KEY_SHOW_CLAIMS] ?: true
    }

    val showLabels: Flow<Boolean> = context.mapDataStore.data.map { prefs ->
        prefs[KEY_SHOW_LABELS] ?: true
    }

    val showHistoricalClaims: Flow<Boolean> = context.mapDataStore.data.map { prefs ->
        prefs[KEY_SHOW_HISTORICAL] ?: false
    }

    val showPanningAreas: Flow<Boolean> = context.mapDataStore.data.map { prefs ->
        prefs[KEY_SHOW_PANNING] ?: true
    }

    val showLeases: Flow<Boolean> = context.mapDataStore.data.map { prefs ->
        prefs[KEY_SHOW_LEASES] ?: false
    }

    /** Toggle state for every optional map feature, in catalog order. */
    val showMapFeatures: Flow<List<Pair<MapFeatureLayer, Boolean>>> =
        context.mapDataStore.data.map { prefs ->
            MapFeatureLayers.ALL.map { layer ->
                layer to (prefs[booleanPreferencesKey("map_show_${layer.key}")] ?: false)
            }
        }

    // Stores the constant's name, which secondLayer reads back through fromName.
    suspend fun setSecondLayer(layer: SecondLayer) {
        context.mapDataStore.edit { it[KEY_SECOND_LAYER] = layer.name }
    }

    suspend fun setShowClaims(show: Boolean) {
        context.mapDataStore.edit { it[KEY_SHOW_CLAIMS] = show }
    }

    suspend fun setShowLabels(show: Boolean) {
        context.mapDataStore.edit { it[KEY_SHOW_LABELS] = show }
    }

    suspend fun setShowHistoricalClaims(show: Boolean) {
        context.mapDataStore.edit { it[KEY_SHOW_HISTORICAL] = show }
    }

    suspend fun setShowPanningAreas(show: Boolean) {
        context.mapDataStore.edit { it[KEY_SHOW_PANNING] = show }
    }

    suspend fun setShowLeases(show: Boolean) {
        context.mapDataStore.edit { it[KEY_SHOW_LEASES] = show }
    }

    /** Toggle state for one optional feature, read from its boolean-keyed slot. */
    fun showMapFeature(key: String): Flow<Boolean> =
        context.mapDataStore.data.map { prefs ->
            prefs[booleanPreferencesKey("map_show_$key")] ?: false
        }

    // Writes the same map_show_ slot that showMapFeature and showMapFeatures read, so a feature
    // key equal to claims, labels, panning_areas, leases or historical_claims would share a slot
    // with one of the fixed toggles.
    suspend fun setShowMapFeature(key: String, show: Boolean) {
        context.mapDataStore.edit { it[booleanPreferencesKey("map_show_$key")] = show }
    }

    // These key names are the stored identity of each setting, so renaming one leaves its old
    // value unread and the setting back at its default.
    companion object {
        private val KEY_SECOND_LAYER = stringPreferencesKey("map_second_layer")
        private val KEY_SHOW_CLAIMS = booleanPreferencesKey("map_show_claims")
        private val KEY_SHOW_LABELS = booleanPreferencesKey("map_show_labels")
        private val KEY_SHOW_HISTORICAL = booleanPreferencesKey("map_show_historical_claims")
        private val KEY_SHOW_PANNING = booleanPreferencesKey("map_show_panning_areas")
        private val KEY_SHOW_LEASES = booleanPreferencesKey("map_show_leases")
    }
}
