/*
 * Loads one saved track and its points for display, and exports a track as a KML or GPX file
 * offered through a share chooser. Both methods launch in the view model's scope, run database and
 * file work on the IO dispatcher, and resume on the scope's main dispatcher. load publishes
 * results through two state flows, track before points. export reads the points again itself, so
 * it works for any TrackEntity passed in and does not depend on load.
 */
package com.valbelia.whosclaimbc.ui.track

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.db.TrackEntity
import com.valbelia.whosclaimbc.data.db.TrackPointEntity
import com.valbelia.whosclaimbc.share.GeoFileExporter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// ── Track Detail ─────────────────────────────────────────────────────────────

class TrackDetailViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Construction requires the application to be a WhosClaimApp, or the cast throws
     * ClassCastException.
     */
    private val container = (app as WhosClaimApp).container

    /**
     * Stays null until a load finishes, and is set to null when no track has the requested id.
     */
    private val _track = MutableStateFlow<TrackEntity?>(null)
    val track: StateFlow<TrackEntity?> = _track.asStateFlow()

    private val _points = MutableStateFlow<List<TrackPointEntity>>(emptyList())
    val points: StateFlow<List<TrackPointEntity>> = _points.asStateFlow()

    /**
     * Each call launches its own coroutine, so after overlapping calls the flows hold whichever
     * results were written last.
     */
    fun load(trackId: Long) {
        viewModelScope.launch {
            val track = withContext(Dispatchers.IO) { container.database.trackDao().byId(trackId) }
            _track.value = track
            // Points are only loaded when the track itself exists
            if (track != null) {
                _points.value = withContext(Dispatchers.IO) {
                    container.database.trackDao().pointsForTrack(trackId)
                }
            }
        }
    }

    fun export(track: TrackEntity, format: GeoFileExporter.Format) {
        viewModelScope.launch {
            val pts = withContext(Dispatchers.IO) { container.database.trackDao().pointsForTrack(track.id) }
            // Both branches convert the same stored lat, lon and altitude values into exporter
            // points; only the writer differs.
            val body = when (format) {
                GeoFileExporter.Format.KML -> GeoFileExporter.trackKml(
                    track.name, pts.map { GeoFileExporter.Point(it.lat, it.lon, it.altitude) }
                )
                GeoFileExporter.Format.GPX -> GeoFileExporter.trackGpx(
                    track.name, pts.map { GeoFileExporter.Point(it.lat, it.lon, it.altitude) }
                )
            }
            val app = getApplication<Application>()
            withContext(Dispatchers.IO) {
                // The file is named after the track, slashes, backslashes and NUL made underscores,
                // so exporting a track again in the same format overwrites the earlier file in the
                // cache directory.
                val file = File(app.cacheDir, "${GeoFileExporter.exportFileStem(track.name)}${format.extension}")
                file.writeText(body)
                // FileProvider throws IllegalArgumentException unless a provider with this
                // authority exposes the cache directory.
                val uri = FileProvider.getUriForFile(app, app.packageName + ".fileprovider", file)
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "application/octet-stream"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, track.name)
                    // Lets the app that receives the share read the content URI without its own
                    // storage access.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // Any exception from starting the chooser, such as no matching activity, is caught
                // and discarded, so export shows no error.
                runCatching {
                    // Started from the application context, so the chooser needs its own task
                    app.startActivity(
                        Intent.createChooser(send, "Export ${track.name}").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        }
    }
}
