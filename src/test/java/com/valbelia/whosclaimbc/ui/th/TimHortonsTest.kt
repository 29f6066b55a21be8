package com.valbelia.whosclaimbc.ui.th

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.valbelia.whosclaimbc.MainActivity
import com.valbelia.whosclaimbc.ReplacementServerRule
import com.valbelia.whosclaimbc.ui.map.MapOverlays
import com.valbelia.whosclaimbc.ui.track.mapSourceJson
import com.valbelia.whosclaimbc.ui.track.waitForText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 13: the hidden Tim Hortons screen, reached by tapping the version 7 times. The data set's
 * nearest location to the fixed point (50.6, -113.9) is Trail, 320 km away; Smithers and
 * Whitehorse are the two beyond the nearest five.
 */
@RunWith(RobolectricTestRunner::class)
class TimHortonsTest {
    @get:Rule(order = 0) val server = ReplacementServerRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun openTimHortons() {
        val version = compose.onNodeWithText("v0.", substring = true).performScrollTo()
        repeat(7) { version.performClick() }
        compose.onNodeWithContentDescription("Tim Hortons").performClick()
    }

    @Test
    fun nearestAndFiveNearbyDrawnThenKeptForOffline() {
        openTimHortons()
        compose.waitForText("Trail · 320 km away")
        compose.onNodeWithText("Tim Hortons").assertExists()
        compose.waitUntil(5_000) { compose.mapSourceJson(MapOverlays.TH_SOURCE_ID) != null }
        val drawn = JSONObject(compose.mapSourceJson(MapOverlays.TH_SOURCE_ID)!!).getJSONArray("features")
        val lats = (0 until drawn.length()).map {
            drawn.getJSONObject(it).getJSONObject("geometry").getJSONArray("coordinates").getDouble(1)
        }
        // Trail, 100 Mile House, Williams Lake, Quesnel, Prince George, nearest first.
        assertEquals(listOf(49.0966, 51.6436, 52.1417, 52.9784, 53.9171), lats)

        // Offline, the list kept from the last fetch still answers.
        compose.onNodeWithContentDescription("Back").performClick()
        server.stop()
        openTimHortons()
        compose.waitForText("Trail · 320 km away")
    }

    @Test
    fun offlineWithNothingKeptShowsTheError() {
        server.stop()
        openTimHortons()
        compose.waitForText("Couldn't load Tim Hortons locations. Check your connection and try again.")
    }
}
