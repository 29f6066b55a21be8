/*
 * Opens Settings from the main menu and checks two things: choices survive an activity recreate,
 * and Sync fills the claim table and keeps it when a later sync fails. RuleChain makes the
 * replacement server the outer rule, so it is up before MainActivity starts, and a test can stop
 * it to make a sync fail. show scrolls the settings list to a text, and waitForText polls the
 * semantics tree, optionally advancing the main looper's clock past retry waits.
 */
package com.valbelia.whosclaimbc.ui.settings

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import com.valbelia.whosclaimbc.MainActivity
import com.valbelia.whosclaimbc.ReplacementServerRule
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.share.MapProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Job 12: Settings, from the main menu. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val server = ReplacementServerRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * A getter, so it reads the container through whichever activity is current.
     */
    private val repo get() = (compose.activity.application as WhosClaimApp).container.claimRepository

    private fun openSettings() {
        // The entry is scrolled into view before the click, and waitForIdle lets the Settings
        // screen compose.
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun show(text: String) =
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

    /** With [skipBackoff] each poll moves the main looper's clock on 1 s, past the app's retry waits. */
    private fun waitForText(text: String, skipBackoff: Boolean = false) = compose.waitUntil(60_000) {
        if (skipBackoff) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun settingsPersistAcrossAnActivityRestart() {
        openSettings()
        show("Share opens in")
        compose.onNodeWithText("Theme").performClick()
        compose.onNodeWithText("Light").performClick()
        compose.onNodeWithText("Share opens in").performClick()
        val provider = MapProvider.entries.last().label
        compose.onNodeWithText(provider).performClick()
        // The map switches, in order: labels, claims, lapsed claims, panning reserves, leases.
        compose.onAllNodes(isToggleable())[4].performScrollTo().performClick()
        compose.waitForIdle()

        // The restarted activity comes back on the Settings screen.
        compose.activityRule.scenario.recreate()
        show("Share opens in")
        compose.onNodeWithText("Light").assertIsDisplayed()
        compose.onNodeWithText(provider).assertIsDisplayed()
        val prefs = (compose.activity.application as WhosClaimApp).container.mapPreferences
        // The preference is read through the recreated activity's container and must now be true,
        // flipped by the switch click above.
        assertEquals(true, runBlocking { prefs.showLeases.first() })
    }

    @Test
    fun syncFillsTheTablesAndAFailedSyncKeepsThem() {
        openSettings()
        show("Sync now")
        compose.onNodeWithText("Sync now", substring = true).performClick()
        // "Synced " keeps its trailing space so it matches the result message.
        waitForText("Synced ")
        val claims = runBlocking { repo.cachedClaimCount() }
        assertTrue(claims > 0)
        // The displayed count must equal the repository's count.
        waitForText("Placer claim data: $claims active")
        waitForText("synced today")

        // With the server stopped, the next sync cannot reach it.
        server.stop()
        // The new sync message can push the button below the fold: scroll to it, as a user would.
        show("Sync now")
        compose.onNodeWithText("Sync now", substring = true).performClick()
        // skipBackoff advances the main looper's clock 1 s per poll, so the retry waits pass and
        // the failure message appears within the timeout.
        waitForText("Sync failed", skipBackoff = true)
        // The count is unchanged, so a failed sync leaves the cached rows in place.
        assertEquals(claims, runBlocking { repo.cachedClaimCount() })
    }
}
