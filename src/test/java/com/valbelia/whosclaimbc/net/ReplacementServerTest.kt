package com.valbelia.whosclaimbc.net

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.valbelia.whosclaimbc.ReplacementServerRule
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.feedFix
import com.valbelia.whosclaimbc.grantLocationPermission
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's own network and GPS code, as AppContainer wires it, against the replacement server
 * (stubs/bcserver, data set in its README) and the Play services stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ReplacementServerTest {
    @get:Rule val server = ReplacementServerRule()

    private val container = ApplicationProvider.getApplicationContext<WhosClaimApp>().container
    private val repo = container.claimRepository

    @Test fun syncClaimsFillsClaimsLapsedAndLeasesFromWfsAndArcGis() = runBlocking {
        val pages = mutableListOf<Pair<Int, Int>>()
        val summary = repo.syncClaims { page, fetched -> pages += page to fetched }.getOrThrow()

        assertEquals(31, summary.currentCount)   // placer claims only: placer leases and mineral titles are filtered out
        assertEquals(listOf(1 to 31), pages)
        assertEquals(15, summary.historicalCount) // 22 history rows: one per placer tenure, mineral history left out
        assertEquals(4, summary.leaseCount)
        assertEquals(12, repo.cachedVisibleHistoricalCount()) // three of the lapsed tenures are current claims
        val claim = repo.findClaimsAt(59.604, -133.59).single()
        assertEquals("PINE CREEK 2", claim.claimName)
        assertEquals(1_234_656_000_000L, claim.issueDate) // the WFS gives "2009-02-15Z"
        assertEquals(listOf(560003L), repo.findHistoricalClaimsAt(59.624, -133.55).map { it.tenureNumberId })
        // the later revision of 560001 covers only its east half
        assertTrue(repo.findHistoricalClaimsAt(59.624, -133.595).isEmpty())
        assertTrue(repo.lastSyncTime() != null)
    }

    @Test fun syncMapFeaturesFetchesEachCatalogueLayerAndLeavesRegionLayers() = runBlocking {
        val counts = repo.syncMapFeatures()

        assertEquals(
            mapOf("reserves" to 2, "mineral-occurrences" to 3, "mineral-production" to 2, "crown-granted" to 2,
                "active-mines" to 1, "major-mines" to 1, "mineral-potential" to 2,
                "placer-grid" to 0, "tantalis-parcels" to 0, "tantalis-tenures" to 0),
            counts,
        )
        assertEquals(listOf("ATLIN TOWNSITE", "BARKERVILLE HISTORIC TOWN"), repo.mapFeatures("reserves").mapNotNull { it.name }.sorted())
        assertTrue(server.urls.none { "/MapServer/52/" in it || "tantalis" in it })
    }

    @Test fun syncPlacerGridPagesThroughTheExtent() = runBlocking {
        // the Wells and Likely grid areas: 2 x 768 cells, more than one page of 1000
        assertEquals(1536, repo.syncPlacerGrid(-121.7, 52.5, -121.3, 53.2))
        val pages = server.urls.filter { "/MapServer/52/query" in it }
        assertEquals(listOf("resultOffset=0", "resultOffset=1000"), pages.map { Regex("resultOffset=\\d+").find(it)!!.value })
        assertTrue(pages.all { it.startsWith("https://maps.gov.bc.ca/") })

        // a new extent replaces the layer's cells
        assertEquals(6, repo.syncPlacerGrid(-121.585, 52.600, -121.57, 52.606))
        assertEquals(6, repo.cachedMapFeatureCount("placer-grid"))
    }

    @Test fun loadDistrictLoadsTheGzippedBundleAndGrid() = runBlocking {
        val result = container.districtBundleLoader.loadDistrict("CRD")

        assertEquals(20, result.claims)
        assertEquals(3, result.leases)
        assertEquals(8, result.lapsed)
        assertEquals(1536, result.gridCells)
        assertEquals(
            mapOf("reserves" to 1, "mineral-occurrences" to 2, "mineral-production" to 2, "crown-granted" to 2,
                "active-mines" to 1, "major-mines" to 1, "mineral-potential" to 1, "tantalis-tenures" to 1),
            result.mapFeatures,
        )
        assertEquals(listOf("/datasets/CRD.geojson.gz", "/datasets/CRD_grid.geojson.gz"), server.requests)
        assertEquals("WILLIAMS CREEK 2", repo.findClaimsAt(53.062, -121.5175).single().claimName)
    }

    @Test fun getSingleFixReturnsTheFedFix() {
        grantLocationPermission()
        val fix = CoroutineScope(Dispatchers.Unconfined).async { container.gpsController.getSingleFix(5) }
        shadowOf(Looper.getMainLooper()).idle()
        feedFix(52.603, -121.5775, accuracy = 3f)
        assertTrue(fix.isCompleted)
        val location = runBlocking { fix.await() }!!
        assertEquals(52.603, location.latitude, 0.0)
        assertEquals(3f, location.accuracy, 0f)
    }
}
