package com.valbelia.whosclaimbc.data

import androidx.datastore.preferences.core.MutablePreferences

/** Records the current time as the last successful sync. */
internal fun MutablePreferences.setLastSync() {
    set(ClaimRepository.KEY_LAST_SYNC, System.currentTimeMillis())
}
