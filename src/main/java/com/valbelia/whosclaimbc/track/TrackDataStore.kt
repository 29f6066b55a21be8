/*
 * Declares the Preferences DataStore that TrackSettings reads and edits to persist track recorder
 * settings.
 */
package com.valbelia.whosclaimbc.track

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore per process for this file name.
 */
internal val Context.trackDataStore: DataStore<Preferences> by preferencesDataStore(name = "whos-claim-track-prefs")
