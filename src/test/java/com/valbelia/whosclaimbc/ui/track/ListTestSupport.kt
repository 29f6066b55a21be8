package com.valbelia.whosclaimbc.ui.track

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.valbelia.whosclaimbc.MainActivity
import com.valbelia.whosclaimbc.WhosClaimApp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared steps of the track and waypoint list tests. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

val app: WhosClaimApp get() = RuntimeEnvironment.getApplication() as WhosClaimApp

/**
 * FileProvider keeps its roots in a static cache, while Robolectric gives each test a new
 * cacheDir: tests that export clear it first.
 */
fun clearFileProviderCache() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

/** Runs [block] off the main thread, as Room requires. */
fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }

fun AppRule.waitForText(text: String) =
    await { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Long-presses the row showing [row] and picks [item] in its context menu. */
fun AppRule.menu(row: String, item: String) {
    waitForText(row)
    onNodeWithText(row).performTouchInput { longClick() }
    onNodeWithText(item).performScrollTo().performClick()
}

/** Waits for [condition], running the main looper, where work coming back from Dispatchers.IO resumes. */
fun AppRule.await(condition: () -> Boolean) =
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/** The next activity the app started (background exports start theirs later). */
fun AppRule.nextActivity(): Intent {
    await { shadowOf(app).peekNextStartedActivity() != null }
    return shadowOf(app).nextStartedActivity
}

/** An export's chooser: an ACTION_SEND with a FileProvider uri; returns the uri and its file's text. */
fun AppRule.exported(): Pair<Uri, String> {
    val chooser = nextActivity()
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertEquals("${app.packageName}.fileprovider", uri.authority)
    // The provider maps its "exports" root to cacheDir.
    assertEquals("exports", uri.pathSegments.first())
    return uri to File(app.cacheDir, uri.lastPathSegment!!).readText()
}

/** The JSON of GeoJSON source [id] on the map stand-in the screen shows, or null. */
fun AppRule.mapSourceJson(id: String): String? = (shownMap()?.style?.getSource(id) as? GeoJsonSource)?.geoJson

/** The map stand-in the screen shows, or null. */
fun AppRule.shownMap(): MapLibreMap? {
    var map: MapLibreMap? = null
    runOnUiThread {
        fun find(v: View): MapView? = v as? MapView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(activity.window.decorView)?.getMapAsync { map = it }
    }
    shadowOf(Looper.getMainLooper()).idle()
    return map
}

/**
 * Runs [block] on the main dispatcher, as the app's screens do, running the main looper (where
 * MapLibre answers region status) until it ends, within 10 s.
 */
fun <T> onMain(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.Main).async { block() }
    for (i in 1..1000) {
        if (result.isCompleted) break
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    check(result.isCompleted) { "still running after 10 s" }
    return runBlocking { result.await() }
}
