/*
 * Drives the whole app from MainActivity under Robolectric, with the server rule wrapping the
 * compose rule. Screens are found by their visible text, and the version line marks the main menu.
 * The tests cover menu navigation and the seeding of the starter cache, the offline banner
 * following simulated connectivity, the entry that version taps reveal, and the dark theme, which
 * is checked by pixel luminance.
 */
package com.valbelia.whosclaimbc

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Job 1: the whole app from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ComposeForceRedrawShadow::class])
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A chain is used because JUnit gives separate rule fields no order. The outer server rule
     * starts before the activity launches and stops after it ends.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ReplacementServerRule()).around(compose)

    /**
     * onNodeWithText matches the whole text by default, so each entry must equal its menu label
     * exactly.
     */
    private val menu = listOf(
        "Find Claim Here", "Map", "My Tracks", "Waypoints", "Imported files", "Districts",
        "Download District Data", "Settings",
    )

    private val version = "v0.2.0-98d283a (199)"

    /**
     * Polls for up to 10 s for any node whose text contains the given text. waitUntil throws on
     * timeout, which fails the test.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun menuOpensEveryScreenAndSeedsTheStarterCache() {
        val app = compose.activity.application as WhosClaimApp
        for (label in menu) {
            compose.onNodeWithText(label).performScrollTo().performClick()
            compose.waitForIdle()
            // The version line stands only on the main menu.
            assertTrue(label, compose.onAllNodesWithText(version).fetchSemanticsNodes().isEmpty())
            // The back press goes through the activity's dispatcher, so it is run on the main
            // thread.
            compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            waitForText(version)
        }
        // The counts are suspend calls, hence runBlocking inside the polled predicate. Leases are
        // checked only once, right after claims appear, so they must already be cached by then.
        compose.waitUntil(10_000) { runBlocking { app.container.claimRepository.cachedClaimCount() } > 0 }
        assertTrue(runBlocking { app.container.claimRepository.cachedLeaseCount() } > 0)
    }

    @Test
    fun offlineBannerFollowsConnectivity() {
        val cm = compose.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork!!
        // An empty capabilities object has no INTERNET capability. The next line delivers onLost
        // to every registered callback on the main thread.
        shadowOf(cm).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        compose.runOnUiThread { shadowOf(cm).networkCallbacks.forEach { it.onLost(network) } }
        waitForText("Offline")
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // INTERNET is set before onAvailable runs, so anything read inside the callback already
        // looks online.
        shadowOf(cm).setNetworkCapabilities(network, online)
        compose.runOnUiThread { shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) } }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Offline", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun versionTapsRevealTimHortonsAndExitFinishes() {
        val versionLine = compose.onNodeWithText(version).performScrollTo()
        // Seven taps reveal the hidden entry. The activity must then report isFinishing right
        // after Exit is clicked.
        repeat(7) { versionLine.performClick() }
        compose.onNodeWithText("Tim Hortons").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("Exit").performScrollTo().performClick()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun darkThemeFromSettingsMakesTheMenuDark() {
        // Samples the pixel at the horizontal centre, five pixels above the bottom edge, and
        // returns its luminance from 0 (black) to 1 (white). The light menu must exceed 0.5 and
        // the dark menu must stay under 0.2.
        fun menuBackground(): Float {
            val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
            return Color(bitmap.getPixel(bitmap.width / 2, bitmap.height - 5)).luminance()
        }
        waitForText("Find Claim Here")
        val light = menuBackground()
        assertTrue("light $light", light > 0.5f)
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        compose.onNodeWithText("Theme").performScrollTo().performClick()
        compose.onNodeWithText("Dark").performClick()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("Find Claim Here")
        val dark = menuBackground()
        assertTrue("dark $dark", dark < 0.2f)
    }
}
