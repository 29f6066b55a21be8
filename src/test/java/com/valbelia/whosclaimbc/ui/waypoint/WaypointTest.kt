/*
 * Drives the waypoint screens of MainActivity under Robolectric and checks both what Compose shows
 * and what the waypoint DAO stores. The first test saves two waypoints at fed GPS fixes, one with
 * a typed name and one with an automatic name, then checks that they are listed newest first. The
 * second test inserts a row straight into the database, then works through the list menu: details,
 * sharing, KML and GPX export, the map marker, rename and delete.
 */
package com.valbelia.whosclaimbc.ui.waypoint

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.valbelia.whosclaimbc.MainActivity
import com.valbelia.whosclaimbc.data.db.WaypointEntity
import com.valbelia.whosclaimbc.feedFix
import com.valbelia.whosclaimbc.grantLocationPermission
import com.valbelia.whosclaimbc.share.MapProvider
import com.valbelia.whosclaimbc.ui.map.MapOverlays
import com.valbelia.whosclaimbc.ui.track.app
import com.valbelia.whosclaimbc.ui.track.await
import com.valbelia.whosclaimbc.ui.track.clearFileProviderCache
import com.valbelia.whosclaimbc.ui.track.exported
import com.valbelia.whosclaimbc.ui.track.io
import com.valbelia.whosclaimbc.ui.track.mapSourceJson
import com.valbelia.whosclaimbc.ui.track.menu
import com.valbelia.whosclaimbc.ui.track.nextActivity
import com.valbelia.whosclaimbc.ui.track.waitForText
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 8: Waypoints from the main menu. */
@RunWith(RobolectricTestRunner::class)
class WaypointTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use fetches the DAO from the app's container at the time of the call.
     */
    private val dao get() = app.container.database.waypointDao()

    /** On the add screen: feeds the fix, types [typed] (if any), saves, and waits for [listed] in the list. */
    private fun addAtFix(lat: Double, lon: Double, typed: String, listed: String) {
        compose.waitForText("Getting a GPS fix…")
        feedFix(lat, lon)
        // Locale.US keeps the decimal point a dot whatever the default locale, so 49.2, -123.1 is
        // shown as "49.20000, -123.10000".
        compose.waitForText(String.format(Locale.US, "%.5f, %.5f", lat, lon))
        // An empty typed name skips the text input, so the save falls back to the automatic name,
        // such as "Waypoint 49.30000, -123.20000".
        if (typed.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(typed)
        compose.onNodeWithText("Save waypoint").performClick()
        // Back on the list: the add screen (and its typed name) is gone.
        compose.await { compose.onAllNodesWithText("Save waypoint").fetchSemanticsNodes().isEmpty() }
        compose.waitForText(listed)
    }

    @Test
    fun addsTypedAndAutomaticNamesNewestFirst() {
        grantLocationPermission()
        compose.onNodeWithText("Waypoints").performClick()
        compose.onNodeWithText("Save current location").performClick()
        addAtFix(49.2, -123.1, "Creek camp", "Creek camp")
        // Advances Robolectric's main-looper clock by a minute between the two saves, so the
        // newest-first checks below have a later second save to sort on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        compose.onNodeWithContentDescription("Add current location").performClick()
        addAtFix(49.3, -123.2, "", "Waypoint 49.30000, -123.20000")

        // boundsInRoot.top grows downward, so a smaller value means higher on screen: the newer
        // waypoint must be drawn above "Creek camp".
        val newest = compose.onNodeWithText("Waypoint 49.30000, -123.20000").fetchSemanticsNode().boundsInRoot.top
        assertTrue(newest < compose.onNodeWithText("Creek camp").fetchSemanticsNode().boundsInRoot.top)
        // dao.all() must return the rows newest first, compared here as name and latitude pairs.
        assertEquals(listOf("Waypoint 49.30000, -123.20000" to 49.3, "Creek camp" to 49.2),
            io { dao.all() }.map { it.name to it.lat })
    }

    @Test
    fun listActionsDetailShareExportRenameDelete() {
        clearFileProviderCache()
        // Inserted before the list opens, with a fixed createdAt in epoch millis, so the list
        // shows exactly this one row.
        io { dao.insert(WaypointEntity(name = "Creek camp", lat = 49.25, lon = -123.15, createdAt = 1_700_000_000_000)) }
        // runBlocking is needed to call the suspend setter; OpenStreetMap is chosen so the share
        // URL can be checked below.
        runBlocking { app.container.appPreferences.setShareProvider(MapProvider.OPENSTREETMAP) }
        compose.onNodeWithText("Waypoints").performClick()

        compose.menu("Creek camp", "Details")
        // Details show six decimals, while the list and the detail header show five ("49.25000,
        // -123.15000").
        compose.onNodeWithText("49.250000").assertExists()
        compose.onNodeWithText("Close").performClick()

        // Share goes to the provider chosen in Settings.
        compose.menu("Creek camp", "Share location")
        val view = compose.nextActivity()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.dataString!!.startsWith("https://www.openstreetmap.org/?mlat=49.250000&mlon=-123.150000"))

        compose.menu("Creek camp", "Export KML")
        // KML writes coordinates as lon,lat, while GPX below puts lat and lon in separate
        // attributes.
        val (uri, kml) = compose.exported()
        assertTrue(uri.path!!.endsWith("Creek camp.kml"))
        assertTrue(kml, kml.contains("<Placemark><name>Creek camp</name><Point><coordinates>-123.15,49.25</coordinates>"))
        compose.menu("Creek camp", "Export GPX")
        val gpx = compose.exported().second
        assertTrue(gpx, gpx.contains("<wpt lat=\"49.25\" lon=\"-123.15\"><name>Creek camp</name></wpt>"))

        compose.onNodeWithText("Creek camp").performClick()
        compose.waitForText("49.25000, -123.15000")
        // The map source is filled in asynchronously, so the test waits for it; the GeoJSON point
        // is [lon, lat].
        compose.await { compose.mapSourceJson(MapOverlays.MARKER_SOURCE_ID) != null }
        assertTrue(compose.mapSourceJson(MapOverlays.MARKER_SOURCE_ID)!!.contains("[-123.15,49.25]"))
        // Goes back from the detail screen to the list, so the menu on the next line can be used.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        compose.menu("Creek camp", "Rename")
        compose.onNode(hasSetTextAction()).performTextReplacement("Upper creek")
        compose.onNodeWithText("Rename").performClick()
        compose.waitForText("Upper creek")

        compose.menu("Upper creek", "Delete")
        // The menu has already picked Delete; this second "Delete" click confirms it.
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("No waypoints yet")
        // An empty result shows that the row itself was removed, not just hidden from the list.
        assertEquals(emptyList<WaypointEntity>(), io { dao.all() })
    }
}
