/*
 * Covers the Districts list and detail with its offline map download, and the Download District
 * Data flow, all through MainActivity using the helpers from ui.track. The first test checks the
 * ranking, then the size text on the detail screen against the manifest the server gives. It then
 * waits until the offline region has been created and has finished downloading. The second test
 * picks a district from fed fixes and checks the map's top layers. It then loads the district's
 * bundle, checks the loaded rows and the requests made, and finally deletes the dataset from
 * Settings.
 */
package com.valbelia.whosclaimbc.ui.district

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.valbelia.whosclaimbc.MainActivity
import com.valbelia.whosclaimbc.ReplacementServerRule
import com.valbelia.whosclaimbc.feedFix
import com.valbelia.whosclaimbc.grantLocationPermission
import com.valbelia.whosclaimbc.ui.map.MapOverlays
import com.valbelia.whosclaimbc.ui.track.app
import com.valbelia.whosclaimbc.ui.track.await
import com.valbelia.whosclaimbc.ui.track.io
import com.valbelia.whosclaimbc.ui.track.onMain
import com.valbelia.whosclaimbc.ui.track.shownMap
import com.valbelia.whosclaimbc.ui.track.waitForText
import java.util.Locale
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 10 and 11: Districts (list, detail, offline region) and Download District Data. */
@RunWith(RobolectricTestRunner::class)
class DistrictTest {
    @get:Rule(order = 0) val server = ReplacementServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * True when at least one node, merged or not, shows exactly this text.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun listsByRankAndDetailDownloadsTheDistrictRegion() {
        compose.onNodeWithText("Districts").performClick()
        // The asset's districts, ranked by name.
        val ranked = listOf("Bulkley-Nechako", "Cariboo", "Fraser-Fort George", "Kootenay Boundary", "Stikine")
        compose.waitForText(ranked[0])
        // Each row is scrolled into view first, because a lazy list builds only the rows it shows.
        ranked.forEachIndexed { i, name ->
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
            // The row's node merges its texts, and the first of them is the rank label, e.g. "2."
            // for Cariboo.
            assertEquals("${i + 1}.", compose.onNodeWithText(name).fetchSemanticsNode().config[SemanticsProperties.Text].first().text)
        }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Cariboo"))
        compose.onNodeWithText("Cariboo").performClick()
        compose.waitForText("Cariboo (CRD)")
        compose.onNodeWithText("Rank #2").assertExists()
        // Reads the same manifest the screen reads, so the expected size is derived from the data,
        // not fixed in the test.
        val manifest = OkHttpClient().newCall(Request.Builder().url("https://archive.example/app/districts/cariboo/manifest.json").build())
            .execute().use { JSONObject(it.body!!.string()) }
        // The size is shown in whole KB: for example, 51 200 bytes / 1024 gives "50 KB", formatted
        // in the US locale.
        compose.waitForText(String.format(Locale.US, "Offline archive: %.0f KB", manifest.getLong("size_bytes") / 1024.0))

        compose.onNodeWithText("Download offline map").performClick()
        val regions = app.container.offlineRegions
        // The region is created asynchronously after the click, so the list is polled until it has
        // an entry.
        compose.waitUntil(10_000) { onMain { regions.listRegions() }.isNotEmpty() }
        val region = onMain { regions.listRegions() }.single()
        assertEquals("District: Cariboo", region.name)
        // The stand-in downloads one step per pass of the main looper.
        compose.waitUntil(10_000) { onMain { regions.status(region.id) }?.complete == true }
        compose.waitForText("Download started. Progress shows in Settings › Offline regions.")
    }

    @Test
    fun downloadDistrictDataAutoSelectsLoadsAndIsListedInSettings() {
        grantLocationPermission()
        compose.onNodeWithText("Download District Data").performClick()
        compose.onNodeWithText("Auto — use my location").performClick()
        // Banff is outside every district; with nothing selected the message still shows.
        compose.waitUntil(10_000) { feedFix(51.18, -115.57); shown("No district found at your location — pick one on the map.") }
        // Tapped again because the first auto-select attempt has already ended with its message.
        compose.onNodeWithText("Auto — use my location").performClick()
        // Near Likely, in the Cariboo; fixes are fed until the single-fix request has taken one.
        compose.waitUntil(10_000) { feedFix(52.61, -121.55); shown("Selected Cariboo (you're in it).") }
        compose.onNodeWithText("Selected: Cariboo (CRD)").assertExists()
        // The opaque backdrop and the district layers lie above the basemap's layers.
        compose.await { compose.shownMap()?.style?.getLayer(MapOverlays.DISTRICTS_LINE_ID) != null }
        // takeLast(4) requires these four to be the topmost layers, in exactly this order.
        assertEquals(listOf(MapOverlays.DISTRICTS_BG_ID, MapOverlays.DISTRICTS_FILL_ID, MapOverlays.DISTRICTS_HALO_ID, MapOverlays.DISTRICTS_LINE_ID),
            compose.shownMap()!!.style!!.layers.map { it.id }.takeLast(4))

        compose.onNodeWithText("Download & Load", substring = true).performClick()
        // A text containing "…" shows that the load is in progress before it finishes.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("…", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Loaded CRD:", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val message = compose.onNodeWithText("Loaded CRD:", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        // The counts are read from the message and then checked against the database, so the text
        // and the stored rows must agree.
        val (claims, leases, lapsed, grid) = Regex("""\((\d+) claims, (\d+) leases, (\d+) lapsed, (\d+) grid cells\)""")
            .find(message)!!.destructured.toList().map { it.toInt() }
        assertTrue(message, claims > 0 && leases > 0 && lapsed > 0 && grid > 0)
        val db = app.container.database
        assertEquals(grid, io { db.mapFeatureDao().countByLayer("placer-grid") })
        assertTrue(io { db.claimDao().all() }.any { it.claimName == "QUESNEL RIVER 1" })
        assertTrue(io { db.leaseDao().all() }.any { it.claimName == "MOUNT POLLEY" })
        // Only dataset paths are compared, since the map and other requests also reach the server.
        assertEquals(listOf("/datasets/CRD.geojson.gz", "/datasets/CRD_grid.geojson.gz"),
            server.requests.filter { it.startsWith("/datasets/") })

        // Back to the main menu, where the Settings entry is reached.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        compose.waitForText("Cariboo")
        compose.onNodeWithContentDescription("Delete").performScrollTo().performClick()
        compose.waitForText("No district datasets downloaded yet. Use “Download District Data” from the main menu to download one.")
        // Deleting from Settings also removes the dataset from the loader's list.
        assertTrue(runBlocking { app.container.districtBundleLoader.listDownloadedDistricts() }.isEmpty())
    }
}
