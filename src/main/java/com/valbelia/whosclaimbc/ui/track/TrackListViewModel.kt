/*
 * Backs the saved-track list screen. It exposes all tracks as a Flow from the track DAO and runs
 * rename, delete and export as viewModelScope coroutines, with each DAO call on Dispatchers.IO.
 * Export reads a track's points, builds KML or GPX text, writes it to a cache file and offers that
 * file through a share chooser. The app-wide container supplies the DAO, so the Application must
 * be a WhosClaimApp.
 */
package com.valbelia.whosclaimbc.ui.track

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbelia.whosclaimbc.AppContainer
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.db.TrackEntity
import com.valbelia.whosclaimbc.share.GeoFileExporter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

class TrackListViewModel(app: Application) : AndroidViewModel(app) {

    private val container: AppContainer = (app as WhosClaimApp).container

    val tracks: Flow<List<TrackEntity>> = container.database.trackDao().allFlow()

    /**
     * Suspends while the lookup runs on the IO dispatcher and passes a null result straight back
     * to the caller.
     */
    suspend fun trackById(id: Long): TrackEntity? =
        withContext(Dispatchers.IO) { container.database.trackDao().byId(id) }

    fun rename(id: Long, name: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                container.database.trackDao().updateName(id, name)
            }
        }
    }

    fun delete(id: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                container.database.trackDao().deleteTrack(id)
            }
        }
    }

    fun export(track: TrackEntity, format: GeoFileExporter.Format) {
        viewModelScope.launch {
            val points = withContext(Dispatchers.IO) {
                container.database.trackDao().pointsForTrack(track.id)
            }
            // Both branches map each stored point to latitude, longitude and altitude; only the
            // exporter call differs.
            val text = when (format) {
                GeoFileExporter.Format.KML -> GeoFileExporter.trackKml(
                    track.name, points.map { GeoFileExporter.Point(it.lat, it.lon, it.altitude) }
                )
                GeoFileExporter.Format.GPX -> GeoFileExporter.trackGpx(
                    track.name, points.map { GeoFileExporter.Point(it.lat, it.lon, it.altitude) }
                )
            }
            val ctx = getApplication<Application>()
            withContext(Dispatchers.IO) {
                // Slashes, backslashes and NUL in the name become underscores, so the file stays in
                // cacheDir; exporting the same track name in the same format again overwrites it.
                val file = File(ctx.cacheDir, "${GeoFileExporter.exportFileStem(track.name)}${format.extension}")
                file.writeText(text)
                // The authority must match the app's declared FileProvider, and cacheDir must be
                // among its shared paths, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(
                    ctx, "${ctx.packageName}.fileprovider", file
                )
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "application/octet-stream"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, track.name)
                    // Lets the app picked in the chooser read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val chooser = Intent.createChooser(send, "Export ${track.name}")
                // Started from the application context, so it needs its own task
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // A failure to start the chooser is swallowed, so the export then ends silently.
                runCatching { ctx.startActivity(chooser) }
            }
        }
    }
}
