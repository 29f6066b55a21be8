/*
 * Drives the Find Claim Here screen from MainActivity, with ReplacementServerRule set up before
 * the activity starts. Each test first waits for the start-up seeding of the tables. It then
 * either looks up from the stored rows, or clears them so that the screen has to sync, and it
 * tells which happened by whether a WFS request was made. Fixes are fed through feedFix, and waits
 * that depend on time, such as the fix timeout and the sync retries, are passed by advancing the
 * main looper's clock.
 */
package com.valbelia.whosclaimbc.ui.claim

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.valbelia.whosclaimbc.MainActivity
import com.valbelia.whosclaimbc.ReplacementServerRule
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.feedFix
import com.valbelia.whosclaimbc.grantLocationPermission
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Find Claim Here from the main menu, with the GPS stand-in and the replacement server. Points come
 * from the starter cache (assets/starter_cache.json), the panning areas asset and the server's data
 * set (stubs/bcserver/README.md).
 */
@RunWith(RobolectricTestRunner::class)
class ClaimDetailScreenTest {
    /**
     * Rule order 0 brings the server up before rule order 1 launches the activity.
     */
    @get:Rule(order = 0) val server = ReplacementServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter because compose.activity exists only once the rule has launched it.
     */
    private val container get() = (compose.activity.application as WhosClaimApp).container

    /** Waits for the start-up seeding of the starter cache (claims, leases, then lapsed claims). */
    private fun awaitStoredTables() = compose.waitUntil(15_000) {
        // waitUntil polls on the test thread, so each poll blocks briefly on the suspend count
        // queries.
        runBlocking {
            val repo = container.claimRepository
            // All three tables must be filled; lapsed claims are seeded last, but checking all
            // three makes no assumption about the order.
            repo.cachedClaimCount() > 0 && repo.cachedLeaseCount() > 0 && repo.cachedHistoricalClaimCount() > 0
        }
    }

    private fun clearTables() {
        val db = container.database
        // Room refuses clearAllTables on the main thread, hence the IO dispatcher.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
    }

    private fun openScreen() {
        compose.onNodeWithText("Find Claim Here").performClick()
        compose.waitForIdle()
    }

    private fun awaitText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Any request path ending in /wfs counts as a sync having been started.
     */
    private fun syncRequested() = server.requests.any { it.endsWith("/wfs") }

    @Test
    fun asksForPermissionThenShowsTheStoredClaimWithoutSyncing() {
        awaitStoredTables()
        openScreen()
        // Without permission the rationale comes first; Allow asks Android for fine location.
        compose.onNodeWithText("Location permission").assertExists()
        compose.onNodeWithText("Allow").performClick()
        compose.waitForIdle()
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())

        // Permission is granted in the shadow before the result is delivered, so the screen's own
        // check also sees it as granted.
        grantLocationPermission()
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED),
        )
        compose.waitForIdle()
        // On a device whose locale writes decimal commas, the map link keeps its dots.
        Locale.setDefault(Locale.GERMANY)
        feedFix(59.604, -133.61)
        awaitText("PINE CREEK 1")
        compose.onNodeWithText("A placer claim covers this spot.").assertExists()
        compose.onNodeWithText("1060001").assertExists()
        assertFalse(syncRequested())
        compose.onNodeWithText("Open in Google Maps").performScrollTo().performClick()
        // The coordinates are written with six decimals and dots even under the German locale.
        assertEquals("https://www.google.com/maps/search/?api=1&query=59.604000,-133.610000",
            shadowOf(compose.activity).nextStartedActivity.dataString)
        // Restores the default locale for any code that runs after this test.
        Locale.setDefault(Locale.US)
    }

    @Test
    fun lapsedClaimThenNoClaimInAPanningAreaOnCheckingAgain() {
        grantLocationPermission()
        awaitStoredTables()
        openScreen()
        feedFix(59.624, -133.55)
        awaitText("Lapsed claim 560003")

        // Check again clears the current result and waits for a new fix, which the next feedFix
        // supplies.
        compose.onNodeWithContentDescription("Check again").performClick()
        compose.waitForIdle()
        feedFix(59.594, -133.65)
        awaitText("No claim here")
        compose.onNodeWithText("Panning area: Pine Creek Recreational Panning Reserve").assertExists()
    }

    @Test
    fun emptyTablesAreSyncedFromTheServerFirstAndAFailedSyncIsAnError() {
        grantLocationPermission()
        awaitStoredTables()
        // Cleared only after seeding has finished, so seeding cannot refill the tables behind the
        // test.
        clearTables()
        openScreen()
        // WILLIAMS CREEK 1 is only on the server, not in the starter cache.
        feedFix(53.063, -121.53)
        awaitText("WILLIAMS CREEK 1")
        assertTrue(syncRequested())

        clearTables()
        // With the server stopped, both the sync and its retries fail.
        server.stop()
        compose.onNodeWithContentDescription("Check again").performClick()
        compose.waitForIdle()
        feedFix(53.063, -121.53)
        // Each poll moves the main looper's clock on 1 s, past the sync's retry waits.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.onAllNodesWithText("Retry").fetchSemanticsNodes().isNotEmpty()
        }
        // The error text starts with this phrase; the rest of it is not checked.
        compose.onNodeWithText("Couldn't download", substring = true).assertExists()
    }

    @Test
    fun noFixShowsTheErrorAndRetryLooksUpAgain() {
        grantLocationPermission()
        awaitStoredTables()
        openScreen()
        // The fix request times out after 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        awaitText("Couldn't get a GPS fix. Move to open sky and retry.")

        compose.onNodeWithText("Retry").performClick()
        compose.waitForIdle()
        feedFix(59.604, -133.61)
        awaitText("PINE CREEK 1")
    }
}
