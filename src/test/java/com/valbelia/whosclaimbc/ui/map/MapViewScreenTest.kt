/*
 * Drives the app under Robolectric from the main menu to the map screen and checks what the map
 * draws: GeoJSON sources built from the offline tables, layer order, toggles, the tap identify
 * list, the location dot, an offline region download, an imported KML file and the layers info
 * sheet. Each test goes through openMap, which waits for cached claims and leases, clicks a menu
 * entry and searches the view tree for a MapView whose style has loaded. Assertions then read each
 * source's JSON through json. resetToggles writes the shared map preferences back after every
 * test, so each test starts with claims on and historical claims, leases and every feature layer
 * off.
 */
package com.valbelia.whosclaimbc.ui.map

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.valbelia.whosclaimbc.MainActivity
import com.valbelia.whosclaimbc.ReplacementServerRule
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.arcgis.MapFeatureLayers
import com.valbelia.whosclaimbc.data.geo.ClaimGeometry
import com.valbelia.whosclaimbc.data.geo.FeatureLinks
import com.valbelia.whosclaimbc.data.offline.OfflineRegionManager
import com.valbelia.whosclaimbc.feedFix
import com.valbelia.whosclaimbc.grantLocationPermission
import com.valbelia.whosclaimbc.ui.track.onMain
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 3-5 of the guide through the app's start: main menu → Map (or Imported files), then the map screen. */
@RunWith(RobolectricTestRunner::class)
class MapViewScreenTest {
    /**
     * order = 0 makes this the outer rule, so the server is up before MainActivity launches and
     * stays up until the activity closes.
     */
    @get:Rule(order = 0) val server = ReplacementServerRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored value, because rule.activity exists only once the compose rule has
     * launched the activity.
     */
    private val container get() = (rule.activity.application as WhosClaimApp).container
    private val repo get() = container.claimRepository

    /** DataStore instances outlive a test in this JVM: put the toggles back to their defaults. */
    @After
    fun resetToggles() = runBlocking {
        // The setters run inside runBlocking, so every write has returned before the next test
        // opens its activity.
        container.mapPreferences.run {
            setShowClaims(true); setShowHistoricalClaims(false); setShowLeases(false)
            // Every key in MapFeatureLayers.ALL is switched off, so a feature layer one test turns
            // on is not drawn in later tests.
            MapFeatureLayers.ALL.forEach { setShowMapFeature(it.key, false) }
        }
    }

    /**
     * Polls check until it returns true and fails the test once ms (30 s by default) pass.
     */
    private fun waitFor(ms: Long = 30_000, check: () -> Boolean) = rule.waitUntil(ms) { check() }

    /** Waits for the starter cache, opens the map from the main menu, returns it once its style is loaded. */
    private fun openMap(menuItem: String = "Map", then: () -> Unit = {}): MapLibreMap {
        // The map is opened only once both counts are positive, so every overlay has rows to draw;
        // the starter cache gets the longer 60 s.
        waitFor(60_000) { runBlocking { repo.cachedClaimCount() > 0 && repo.cachedLeaseCount() > 0 } }
        rule.onNodeWithText(menuItem).performClick()
        // then runs after the menu click and before the map search, so a caller can pass through a
        // screen in between, as the KML test does with the file list.
        then()
        var map: MapLibreMap? = null
        waitFor {
            // getMapAsync is requested only while map is still null, so repeated polls don't queue
            // extra callbacks; polling goes on until the style has loaded.
            if (map == null) mapView()?.getMapAsync { map = it }
            map?.style != null
        }
        // Cannot be null here: the wait above ends only once map?.style is non-null.
        return map!!
    }

    /**
     * Depth-first search from the decor view: it returns root if root is a MapView, otherwise the
     * first MapView found among the children in order, or null.
     */
    private fun mapView(root: View = rule.activity.window.decorView): MapView? =
        root as? MapView ?: (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { mapView(g.getChildAt(it)) } }

    /**
     * Null while the style is loading, when the source is absent, or when the source is not a
     * GeoJsonSource.
     */
    private fun json(map: MapLibreMap, sourceId: String): String? = (map.style?.getSource(sourceId) as? GeoJsonSource)?.geoJson

    /**
     * Uses a substring match, and fetchSemanticsNodes returns an empty list instead of failing, so
     * this can be polled inside waitFor.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun overlaysAreDrawnFromTheOfflineTables() {
        runBlocking {
            // The feature tables are filled and the toggles set before openMap, so the map's first
            // draw already includes these layers.
            repo.syncMapFeatures()
            container.mapPreferences.setShowHistoricalClaims(true)
            container.mapPreferences.setShowLeases(true)
            container.mapPreferences.setShowMapFeature("mineral-occurrences", true)
            container.mapPreferences.setShowMapFeature("placer-grid", true)
        }
        val map = openMap()
        val ids = listOf(
            MapOverlays.CLAIM_SOURCE_ID, MapOverlays.HISTORICAL_SOURCE_ID, MapOverlays.LEASE_SOURCE_ID,
            MapOverlays.PANNING_SOURCE_ID, "app-features-mineral-occurrences",
        )
        // Waits until all five sources exist before their contents are compared.
        waitFor { ids.all { json(map, it) != null } }
        runBlocking {
            // The rows are listed in the same order as ids, so zip pairs each source with its own
            // table.
            val rows = listOf(
                repo.allClaims().map { it.geometryGeoJson }, repo.visibleHistoricalClaims().map { it.geometryGeoJson },
                repo.allLeases().map { it.geometryGeoJson }, container.panningAreaStore.allPanningAreas().map { it.geometryGeoJson },
                repo.mapFeatures("mineral-occurrences").map { it.geometryGeoJson },
            )
            // Each table must be non-empty and each of its geometry strings must appear verbatim
            // in that source's JSON; the id is the failure message.
            ids.zip(rows).forEach { (id, geometries) ->
                assertTrue(id, geometries.isNotEmpty() && geometries.all { it in json(map, id)!! })
            }
        }
        // Claims stay drawn above every other overlay.
        val order = map.style!!.layers.map { it.id }
        assertEquals(MapOverlays.CLAIM_LINE_ID, order.last())
        assertTrue(order.indexOf(MapOverlays.LEASE_FILL_ID) < order.indexOf(MapOverlays.CLAIM_FILL_ID))
        // The placer grid is fetched for the visible extent once the view is close in.
        val claim = runBlocking { repo.allClaims() }.first()
        // The camera is moved on the UI thread, to a claim's bbox corner at zoom 13.
        rule.runOnUiThread { MapOverlays.centerOn(map, claim.bboxMinLon, claim.bboxMinLat, 13.0) }
        waitFor(60_000) { json(map, "app-features-placer-grid") != null }
        // Confirms the grid came from an envelope query on the server.
        assertTrue(server.urls.any { "/MapServer/52/query" in it && "esriGeometryEnvelope" in it })
    }

    @Test
    fun aToggleChangePersistsAndRedraws() {
        // After resetToggles, claims are on and leases are off, so each click below flips one of
        // them.
        val map = openMap()
        rule.onNodeWithContentDescription("Layers").performClick()
        rule.onNodeWithText("Mineral leases").performClick()
        waitFor { map.style!!.getLayer(MapOverlays.LEASE_FILL_ID) != null }
        assertTrue(runBlocking { container.mapPreferences.showLeases.first() })
        rule.onNodeWithText("Placer claims").performClick()
        // Turning claims off removes the claim source itself, not just its layers.
        waitFor { map.style!!.getSource(MapOverlays.CLAIM_SOURCE_ID) == null }
        assertFalse(runBlocking { container.mapPreferences.showClaims.first() })
    }

    @Test
    fun aTapAtAClaimListsItsHitWithTheTenureLink() {
        val map = openMap()
        // Picks the first claim that has a tenure number and whose bbox centre lies inside its own
        // polygon, so a tap at that centre hits that claim.
        val claim = runBlocking { repo.allClaims() }.first { c ->
            c.tenureNumberId != null && ClaimGeometry.contains(
                ClaimGeometry.parse(c.geometryGeoJson)!!, (c.bboxMinLon + c.bboxMaxLon) / 2, (c.bboxMinLat + c.bboxMaxLat) / 2,
            )
        }
        rule.runOnUiThread {
            // With no zoom argument, centerOn keeps its default zoom; the claim's centre lands at
            // the view's centre, where the tap goes.
            MapOverlays.centerOn(map, (claim.bboxMinLon + claim.bboxMaxLon) / 2, (claim.bboxMinLat + claim.bboxMaxLat) / 2)
            val view = mapView()!!
            val (x, y) = view.width / 2f to view.height / 2f
            val t = SystemClock.uptimeMillis()
            // A down and an up at the same point, 50 ms apart, are dispatched straight to the
            // MapView and read as a single tap.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        }
        waitFor { shown("Placer claim") }
        rule.onNodeWithText(claim.displayId).assertExists()
        // The first matching button is scrolled into view before the click.
        rule.onAllNodesWithText("Open record")[0].performScrollTo().performClick()
        // Robolectric records the started intent; its data must be the tenure detail link for this
        // claim.
        assertEquals(FeatureLinks.tenureDetail(claim.tenureNumberId!!), shadowOf(rule.activity).nextStartedActivity.dataString)
        assertTrue(json(map, MapOverlays.IDENTIFY_SOURCE_ID) != null)
    }

    @Test
    fun withNoCachedFixTheMapWaitsForTheFirst() {
        // No fix is fed before the map opens, so the dot can come only from the fix fed
        // afterwards.
        grantLocationPermission()
        val map = openMap()
        feedFix(50.1, -121.3)
        // GeoJSON writes coordinates longitude first, so the fix (50.1, -121.3) appears as
        // [-121.3,50.1].
        waitFor { json(map, MapOverlays.USER_SOURCE_ID)?.contains("[-121.3,50.1]") == true }
    }

    @Test
    fun theGpsDotFollowsFedFixesAndTheFirstFixCentresTheMap() {
        grantLocationPermission()
        feedFix(50.1, -121.3) // the last known fix, shown as the map opens
        val map = openMap()
        waitFor { json(map, MapOverlays.USER_SOURCE_ID)?.contains("[-121.3,50.1]") == true }
        // Lets the screen settle after showing the last known fix before the first live fix
        // arrives.
        rule.waitForIdle()
        feedFix(50.1234, -121.4321)
        waitFor { json(map, MapOverlays.USER_SOURCE_ID)?.contains("[-121.4321,50.1234]") == true }
        // The first live fix, not the earlier last known fix, moves the camera to 50.1234.
        waitFor { map.cameraPosition.target!!.latitude == 50.1234 }
        feedFix(50.2, -121.5)
        waitFor { json(map, MapOverlays.USER_SOURCE_ID)?.contains("[-121.5,50.2]") == true }
        // Only the first fix moves the camera.
        assertEquals(-121.4321, map.cameraPosition.target!!.longitude, 1e-9)
    }

    @Test
    fun anOfflineRegionDownloadReportsProgressToCompletion() {
        val map = openMap()
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Download offline region").performClick()
        // SMALL is chosen by its label as the screen shows it.
        rule.onNodeWithText(OfflineRegionManager.RegionSize.SMALL.label).performClick()
        rule.onNodeWithText("Download").performClick()
        waitFor(60_000) { shown("Region saved for offline use") }
        // onMain runs the listing on the main dispatcher and pumps the main looper; single()
        // requires exactly one saved region.
        val region = onMain { container.offlineRegions.listRegions() }.single()
        assertTrue(region.requiredTiles > 0)
        assertTrue(shown("${region.requiredTiles} tiles"))
        // The region is centred on the camera target, to within 1e-6 degrees.
        assertEquals(map.cameraPosition.target!!.latitude, region.bounds.center.latitude, 1e-6)
    }

    @Test
    fun theKmlRouteDrawsThatFile() {
        val kml = """<kml xmlns="http://www.opengis.net/kml/2.2"><Document>
            <Placemark><name>Camp</name><Point><coordinates>-121.5,50.25,0</coordinates></Point></Placemark>
            <Placemark><name>Trail</name><LineString><coordinates>-121.5,50.25 -121.45,50.3</coordinates></LineString></Placemark>
            </Document></kml>"""
        // Imported before the map opens; the list shows it as "creek".
        runBlocking { container.kmlStore.importFromBytes("creek.kml", kml.toByteArray()) }
        val map = openMap("Imported files") {
            // The list loads in the background.
            waitFor { shown("creek") }
            rule.onNodeWithText("creek").performClick()
        }
        waitFor { json(map, MapOverlays.KML_SOURCE_ID) != null }
        val drawn = json(map, MapOverlays.KML_SOURCE_ID)!!
        // Both the point and the line's end appear in the source.
        assertTrue(drawn, "[-121.5,50.25]" in drawn && "[-121.45,50.3]" in drawn)
        rule.onNodeWithText("creek").assertExists()
        // The camera ends within the file's latitude span, 50.25 to 50.3.
        waitFor { map.cameraPosition.target!!.latitude in 50.25..50.3 }
    }

    @Test
    fun layersInfoListsEveryLayer() {
        openMap()
        rule.onNodeWithContentDescription("Layers info").performClick()
        // performScrollTo fails when no node has that text, so each scroll checks that the entry
        // is present.
        listOf("Placer claims", "Lapsed claims", "Mineral leases", "Panning reserves").forEach { rule.onNodeWithText(it).performScrollTo() }
        MapFeatureLayers.ALL.forEach { layer -> listOf(layer.displayName, layer.description).forEach { rule.onNodeWithText(it).performScrollTo() } }
    }
}
