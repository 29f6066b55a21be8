/*
 * Saves one finished three-point track before each test, opens My Tracks, then drives the row's
 * context menu and the detail screen: details, share, KML and GPX exports, rename, delete, the
 * stats and the map line. Exports are checked through exported, which reads back the file the
 * FileProvider URI points to in cacheDir. clearFileProviderCache runs first because the provider's
 * root cache outlives Robolectric's per-test cacheDir, and every Room call goes through io because
 * Room needs it off the main thread.
 */
package com.valbelia.whosclaimbc.ui.track

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.valbelia.whosclaimbc.MainActivity
import com.valbelia.whosclaimbc.data.db.TrackEntity
import com.valbelia.whosclaimbc.data.db.TrackPointEntity
import com.valbelia.whosclaimbc.share.MapProvider
import com.valbelia.whosclaimbc.ui.map.MapOverlays
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: My Tracks list actions and the track detail screen, on a saved track. */
@RunWith(RobolectricTestRunner::class)
class TrackListTest {
    /**
     * Only the compose rule: no replacement server is started.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val dao get() = app.container.database.trackDao()
    /**
     * Holds the id of the track inserted in saveTrack; the points and the delete check refer to
     * it.
     */
    private var trackId = 0L

    @Before
    fun saveTrack() {
        clearFileProviderCache()
        // Preferences outlive a test in the JVM (DataStore is a process singleton): set the provider.
        runBlocking { app.container.appPreferences.setShareProvider(MapProvider.GOOGLE_MAPS) }
        // insertTrack's returned id is kept so the points below can refer to the track.
        trackId = io {
            dao.insertTrack(
                TrackEntity(
                    name = "Morning loop", startedAt = 1_700_000_000_000, endedAt = 1_700_000_600_000,
                    distanceMeters = 1500.0, durationMillis = 600_000, avgSpeedMps = 2.5, maxSpeedMps = 4.0,
                    pointCount = 3, startLat = 49.1, startLon = -123.1, endLat = 49.12, endLon = -123.1,
                    isRecording = false,
                ),
            )
        }
        io {
            // Three points step latitude by 0.01 at a fixed longitude; only the first has an
            // altitude, so only its KML coordinate and GPX trkpt carry an elevation.
            dao.insertPoints(
                listOf(49.1, 49.11, 49.12).mapIndexed { i, lat ->
                    TrackPointEntity(trackId = trackId, timestamp = i.toLong(), lat = lat, lon = -123.1,
                        altitude = if (i == 0) 100.0 else null, speedMps = 2.0, accuracy = 5f)
                },
            )
        }
        // My Tracks is opened only after the rows exist, so the list shows the track.
        compose.onNodeWithText("My Tracks").performClick()
    }

    @Test
    fun listDetailsShareExportRenameDelete() {
        // Start and end are shown with six decimals, e.g. 49.1 becomes 49.100000.
        compose.menu("Morning loop", "Details")
        compose.onNodeWithText("49.100000, -123.100000").assertExists()
        compose.onNodeWithText("49.120000, -123.100000").assertExists()
        compose.onNodeWithText("Close").performClick()

        // Share location opens the track's start in the chosen provider.
        compose.menu("Morning loop", "Share location")
        // nextActivity waits until the share's intent has been started.
        val view = compose.nextActivity()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://www.google.com/maps/search/?api=1&query=49.100000,-123.100000", view.dataString)

        compose.menu("Morning loop", "Export KML")
        val (kmlUri, kml) = compose.exported()
        assertTrue(kmlUri.path!!.endsWith("Morning loop.kml"))
        // Only the first coordinate gets its altitude, 100, as a third value.
        assertTrue(kml, kml.contains("<coordinates>\n-123.1,49.1,100\n-123.1,49.11\n-123.1,49.12\n</coordinates>"))
        compose.menu("Morning loop", "Export GPX")
        val gpx = compose.exported().second
        assertTrue(gpx, gpx.contains("<trkpt lat=\"49.1\" lon=\"-123.1\"><ele>100</ele></trkpt>\n<trkpt lat=\"49.11\""))

        compose.menu("Morning loop", "Rename")
        // A slash in the new name tests file-name cleaning.
        compose.onNode(hasSetTextAction()).performTextReplacement("Evening/loop")
        compose.onNodeWithText("Rename").performClick()
        compose.waitForText("Evening/loop")
        // The slash becomes an underscore in the exported file's name, from the list and the detail.
        compose.menu("Evening/loop", "Export KML")
        // The slash in the name is written as an underscore in the file name.
        assertTrue(compose.exported().first.path!!.endsWith("/Evening_loop.kml"))
        compose.onNodeWithText("Evening/loop").performClick()
        compose.onNodeWithContentDescription("Export").performClick()
        compose.onNodeWithText("GPX (GPS Exchange)").performClick()
        assertTrue(compose.exported().first.path!!.endsWith("/Evening_loop.gpx"))
        // Back goes from the detail screen to the list, through the dispatcher on the UI thread.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

        compose.menu("Evening/loop", "Delete")
        // The second "Delete" is the confirm button in the dialog.
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("No tracks yet")
        // Deleting the track removes its points too.
        assertEquals(emptyList<TrackPointEntity>(), io { dao.pointsForTrack(trackId) })
    }

    @Test
    fun detailShowsStatsLineAndExports() {
        compose.waitForText("Morning loop")
        compose.onNodeWithText("Morning loop").performClick()
        // durationMillis 600_000 is shown as 00:10:00.
        compose.waitForText("00:10:00")
        // avgSpeedMps 2.5 times 3.6 gives 9.0 km/h.
        compose.onNodeWithText("9.0 km/h").assertExists()
        // The point count, 3.
        compose.onNodeWithText("3").assertExists()
        compose.await { compose.mapSourceJson(MapOverlays.TRACK_SOURCE_ID) != null }
        // Spaces are removed so the match does not depend on how the JSON is spaced.
        val line = compose.mapSourceJson(MapOverlays.TRACK_SOURCE_ID)!!.replace(" ", "")
        assertTrue(line, line.contains("[-123.1,49.1],[-123.1,49.11],[-123.1,49.12]"))

        compose.onNodeWithContentDescription("Export").performClick()
        compose.onNodeWithText("GPX (GPS Exchange)").performClick()
        assertTrue(compose.exported().second.contains("<trk><name>Morning loop</name>"))
    }
}
