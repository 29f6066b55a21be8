/*
 * Backs the waypoint list screen: it exposes the stored waypoints as a flow and lets the UI
 * rename, delete or export one. Each action launches in viewModelScope and does its blocking work
 * on the IO dispatcher, so work still pending is cancelled when the model is cleared. Export
 * builds KML or GPX text, saves it in the cache directory and opens a share chooser for it.
 */
package com.valbelia.whosclaimbc.ui.waypoint

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.db.WaypointEntity
import com.valbelia.whosclaimbc.share.GeoFileExporter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WaypointListViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws at construction unless the Application is a WhosClaimApp.
     */
    internal val container = (app as WhosClaimApp).container

    val waypoints: Flow<List<WaypointEntity>> =
        container.database.waypointDao().allFlow()

    /**
     * Returns at once, and no result or error reaches the caller.
     */
    fun rename(id: Long, name: String) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                container.database.waypointDao().updateName(id, name)
            }
        }
    }

    fun delete(id: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                container.database.waypointDao().delete(id)
            }
        }
    }

    fun export(wp: WaypointEntity, format: GeoFileExporter.Format) {
        viewModelScope.launch {
            // The text is built before the switch to IO, so only file and intent work runs off the
            // calling thread.
            val content = when (format) {
                GeoFileExporter.Format.KML -> GeoFileExporter.waypointKml(wp.name, wp.lat, wp.lon)
                GeoFileExporter.Format.GPX -> GeoFileExporter.waypointGpx(wp.name, wp.lat, wp.lon)
            }
            val ctx = getApplication<Application>()
            withContext(Dispatchers.IO) {
                // Write to the cache dir so the file can be shared through the FileProvider
                val file = File(ctx.cacheDir, "${GeoFileExporter.exportFileStem(wp.name)}${format.extension}").apply {
                    // writeText replaces any earlier file, so waypoints that give the same stem
                    // share one export file.
                    writeText(content)
                }
                // The authority must match the app's declared FileProvider, or no URI is produced
                // for the file.
                val uri = FileProvider.getUriForFile(
                    ctx, "${ctx.packageName}.fileprovider", file,
                )
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "application/octet-stream"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, wp.name)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                val chooser = Intent.createChooser(send, "Export ${wp.name}")
                // Started from the application context, so it needs its own task
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Failures such as no app accepting the share are swallowed, so the user sees
                // nothing.
                runCatching { ctx.startActivity(chooser) }
            }
        }
    }
}
