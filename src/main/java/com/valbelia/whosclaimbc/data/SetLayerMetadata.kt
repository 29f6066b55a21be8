package com.valbelia.whosclaimbc.data

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject

/** Stores the layer metadata JSON together with the time it was synced. */
internal fun MutablePreferences.setLayerMetadata(meta: JSONObject) {
    set(ClaimRepository.KEY_LAYER_METADATA, meta.toString())
    set(ClaimRepository.KEY_METADATA_SYNC, System.currentTimeMillis())
}
