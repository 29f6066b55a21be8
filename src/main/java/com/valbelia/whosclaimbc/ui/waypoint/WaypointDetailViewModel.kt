/*
 * Loads one waypoint row for a detail screen and exports a waypoint as a KML or GPX file through
 * an Android share chooser. load reads the row on the IO dispatcher and publishes it through a
 * StateFlow the screen observes. export builds the file text, then on IO writes it to the cache
 * directory, wraps it in a FileProvider content URI and starts the chooser. export takes its
 * waypoint as an argument, so it does not depend on load having run.
 */
package com.valbelia.whosclaimbc.ui.waypoint

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbelia.whosclaimbc.AppContainer
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.db.WaypointEntity
import com.valbelia.whosclaimbc.share.GeoFileExporter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Backs the waypoint detail screen: loads a single waypoint and exports it to
 * a KML / GPX file via the system share sheet.
 */
class WaypointDetailViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The cast throws ClassCastException at construction if the Application is not a WhosClaimApp.
     */
    private val container: AppContainer = (app as WhosClaimApp).container

    /**
     * Holds null until the first load completes.
     */
    private val _waypoint = MutableStateFlow<WaypointEntity?>(null)
    val waypoint: StateFlow<WaypointEntity?> = _waypoint.asStateFlow()

    /**
     * Each call starts a separate read; if calls overlap, the one finishing last sets the value.
     */
    fun load(waypointId: Long) {
        viewModelScope.launch {
            _waypoint.value = withContext(Dispatchers.IO) {
                container.database.waypointDao().byId(waypointId)
            }
        }
    }

    /** Export this waypoint as [format] and open the share sheet. */
    fun export(wp: WaypointEntity, format: GeoFileExporter.Format) {
        viewModelScope.launch {
            val content = when (format) {
                GeoFileExporter.Format.KML -> GeoFileExporter.waypointKml(wp.name, wp.lat, wp.lon)
                GeoFileExporter.Format.GPX -> GeoFileExporter.waypointGpx(wp.name, wp.lat, wp.lon)
            }
            val app = getApplication<Application>()
            withContext(Dispatchers.IO) {
                val file = File(app.cacheDir, "${GeoFileExporter.exportFileStem(wp.name)}${format.extension}")
                file.writeText(content)
                // The authority is the package name plus ".fileprovider" and must match a provider
                // declared for this app, or getUriForFile throws.
                val uri = FileProvider.getUriForFile(
                    app, "${app.packageName}.fileprovider", file
                )
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "application/octet-stream"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, wp.name)
                    // Lets the app chosen in the chooser read the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // If startActivity throws, runCatching discards the exception, so the file stays
                // written but no chooser appears.
                runCatching {
                    // Started from the application context, so the chooser needs its own task.
                    app.startActivity(
                        Intent.createChooser(send, "Export ${wp.name}")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        }
    }
}
