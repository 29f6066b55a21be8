/*
 * Runs the app's own repository, ArcGIS and WFS services, district loader and GPS controller
 * against ReplacementServerRule, plus two MockWebServer dispatchers built here for paging and for
 * a broken body. The expected counts in the sync and district tests come from the server's fixed
 * data set, so they must change with it. The paging tests show that each service keeps requesting
 * until it has every record past a single page. The broken-body test shows that a cut-off response
 * comes back as an IOException in the Result, not as a short list. The GPS test feeds a fix into a
 * pending getSingleFix call.
 */
package com.valbelia.whosclaimbc.net

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.valbelia.whosclaimbc.ReplacementServerRule
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.arcgis.PlacerClaimService
import com.valbelia.whosclaimbc.data.arcgis.WfsTenureService
import com.valbelia.whosclaimbc.feedFix
import com.valbelia.whosclaimbc.grantLocationPermission
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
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
    /**
     * The rule records traffic: server.urls holds full request URLs and server.requests holds
     * paths, and the tests below read both.
     */
    @get:Rule val server = ReplacementServerRule()

    private val container = ApplicationProvider.getApplicationContext<WhosClaimApp>().container
    private val repo = container.claimRepository

    @Test fun syncClaimsFillsClaimsLapsedAndLeasesFromWfsAndArcGis() = runBlocking {
        val pages = mutableListOf<Pair<Int, Int>>()
        // The callback records each page as (page, fetched); a single entry of (1, 31) means the
        // claims came back in one page.
        val summary = repo.syncClaims { page, fetched -> pages += page to fetched }.getOrThrow()

        assertEquals(31, summary.currentCount)   // placer claims only: placer leases and mineral titles are filtered out
        assertEquals(listOf(1 to 31), pages)
        assertEquals(15, summary.historicalCount) // 22 history rows: one per placer tenure, mineral history left out
        assertEquals(4, summary.leaseCount)
        // 15 lapsed tenures minus the 3 that are also current leaves 12 visible.
        assertEquals(12, repo.cachedVisibleHistoricalCount()) // three of the lapsed tenures are current claims
        val claim = repo.findClaimsAt(59.604, -133.59).single()
        assertEquals("PINE CREEK 2", claim.claimName)
        assertEquals(1_234_656_000_000L, claim.issueDate) // the WFS gives "2009-02-15Z"
        assertEquals(listOf(560003L), repo.findHistoricalClaimsAt(59.624, -133.55).map { it.tenureNumberId })
        // the later revision of 560001 covers only its east half
        assertTrue(repo.findHistoricalClaimsAt(59.624, -133.595).isEmpty())
        // A successful sync records its time.
        assertTrue(repo.lastSyncTime() != null)
    }

    @Test fun syncMapFeaturesFetchesEachCatalogueLayerAndLeavesRegionLayers() = runBlocking {
        // Returns a count per layer id; the region layers (placer grid and the two tantalis
        // layers) are 0 because a catalogue sync does not fetch them.
        val counts = repo.syncMapFeatures()

        assertEquals(
            mapOf("reserves" to 2, "mineral-occurrences" to 3, "mineral-production" to 2, "crown-granted" to 2,
                "active-mines" to 1, "major-mines" to 1, "mineral-potential" to 2,
                "placer-grid" to 0, "tantalis-parcels" to 0, "tantalis-tenures" to 0),
            counts,
        )
        assertEquals(listOf("ATLIN TOWNSITE", "BARKERVILLE HISTORIC TOWN"), repo.mapFeatures("reserves").mapNotNull { it.name }.sorted())
        // No request reached the grid layer or a tantalis layer.
        assertTrue(server.urls.none { "/MapServer/52/" in it || "tantalis" in it })
        // An extent query keeps the layer's own filter: the panning reserve stays out.
        assertEquals(2, repo.syncMapFeaturesByExtent("reserves", -140.0, 48.0, -114.0, 60.0))
    }

    /** Serves [total] claims, at most [max] a page, paged by the query keys [offsetKey] and [countKey]. */
    private fun pagingServer(total: Int, max: Int, offsetKey: String, countKey: String) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Each request is answered on its own query keys, so the service under test must
                // send its offset and count to get the next page.
                val url = request.requestUrl!!
                val start = url.queryParameter(offsetKey)?.toInt() ?: 0
                // The page size is the smaller of max and the requested count, clipped at total.
                // For example, with total 1001, max 1000 and offset 1000, this gives ids 1000
                // until 1001, a single feature.
                val ids = start until minOf(total, start + minOf(max, url.queryParameter(countKey)?.toInt() ?: max))
                // Each feature carries only a tenure id and a point, because a feature without
                // geometry is dropped by the parser.
                val features = ids.joinToString(",") {
                    """{"type":"Feature","properties":{"TENURE_NUMBER_ID":$it},"geometry":{"type":"Point","coordinates":[0,0]}}"""
                }
                return MockResponse().setBody("""{"type":"FeatureCollection","numberReturned":${ids.count()},"features":[$features]}""")
            }
        }
    }

    @Test fun claimQueriesPageThroughMoreRecordsThanOnePage() = runBlocking {
        // 1001 distinct ids shows the second page was fetched and that no page was repeated.
        pagingServer(1001, 1000, "resultOffset", "resultRecordCount").use { arcgis ->
            val claims = PlacerClaimService(OkHttpClient(), arcgis.url("/36").toString()).fetchAllPlacerClaims().getOrThrow()
            assertEquals(1001, claims.mapNotNull { it.tenureNumberId }.toSet().size)
        }
        // WFS 2.0 pages with startIndex and count.
        pagingServer(2001, 2000, "startIndex", "count").use { wfs ->
            val claims = withTimeoutOrNull(10_000) { WfsTenureService(OkHttpClient(), wfs.url("/wfs").toString()).fetchCurrentPlacerClaims() }
            assertEquals(2001, claims?.getOrNull()?.mapNotNull { it.tenureNumberId }?.toSet()?.size)
        }
    }

    @Test fun aBodyThatBreaksOffFailsTheQuery() = runBlocking {
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                // The body is padded with 100 000 spaces, so the server cuts the connection
                // partway through a long body.
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody("{\"features\":[" + " ".repeat(100_000) + "]}")
                    .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
            }
        }.use { broken ->
            val arcgis = withTimeoutOrNull(5_000) { PlacerClaimService(OkHttpClient(), broken.url("/36").toString()).fetchAllPlacerClaims() }
            // The assertion message prints the exception, or "null" when the call timed out.
            assertTrue(arcgis?.exceptionOrNull().toString(), arcgis?.exceptionOrNull() is IOException)
            // The WFS query tries three times, 2 s and 4 s apart.
            val wfs = withTimeoutOrNull(15_000) { WfsTenureService(OkHttpClient(), broken.url("/wfs").toString()).fetchCurrentPlacerClaims() }
            assertTrue(wfs?.exceptionOrNull().toString(), wfs?.exceptionOrNull() is IOException)
        }
    }

    @Test fun syncPlacerGridPagesThroughTheExtent() = runBlocking {
        // the Wells and Likely grid areas: 2 x 768 cells, more than one page of 1000
        assertEquals(1536, repo.syncPlacerGrid(-121.7, 52.5, -121.3, 53.2))
        val pages = server.urls.filter { "/MapServer/52/query" in it }
        // 1536 cells at 1000 a page take exactly two requests, at offsets 0 and 1000.
        assertEquals(listOf("resultOffset=0", "resultOffset=1000"), pages.map { Regex("resultOffset=\\d+").find(it)!!.value })
        assertTrue(pages.all { it.startsWith("https://maps.gov.bc.ca/") })

        // a new extent replaces the layer's cells
        assertEquals(6, repo.syncPlacerGrid(-121.585, 52.600, -121.57, 52.606))
        assertEquals(6, repo.cachedMapFeatureCount("placer-grid"))
    }

    @Test fun loadDistrictLoadsTheGzippedBundleAndGrid() = runBlocking {
        // "CRD" is the district code; the bundle and grid files are named after it.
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
        // Exactly two downloads, bundle first and then grid, with nothing else fetched.
        assertEquals(listOf("/datasets/CRD.geojson.gz", "/datasets/CRD_grid.geojson.gz"), server.requests)
        val claim = repo.findClaimsAt(53.062, -121.5175).single()
        assertEquals("WILLIAMS CREEK 2", claim.claimName)
        assertEquals("LAROCHE, RENÉ", claim.ownerName) // UTF-8 in the bundle
        // The refresh watermark holds no date past today, though good-to dates lie ahead.
        val watermark = ApplicationProvider.getApplicationContext<WhosClaimApp>()
            .getSharedPreferences("district-watermarks", 0).getLong("watermark_CRD", 0)
        // The watermark must be set (at least 1) and must not be later than the current time.
        assertTrue(watermark in 1..System.currentTimeMillis())
    }

    @Test fun getSingleFixReturnsTheFedFix() {
        grantLocationPermission()
        // Unconfined runs getSingleFix on this thread until it first suspends. Idling the main
        // looper then lets its location request register before a fix is fed.
        val fix = CoroutineScope(Dispatchers.Unconfined).async { container.gpsController.getSingleFix(5) }
        shadowOf(Looper.getMainLooper()).idle()
        feedFix(52.603, -121.5775, accuracy = 3f)
        // Under Unconfined, feeding the fix resumes the coroutine at once, so it is already
        // complete without any waiting.
        assertTrue(fix.isCompleted)
        val location = runBlocking { fix.await() }!!
        assertEquals(52.603, location.latitude, 0.0)
        assertEquals(3f, location.accuracy, 0f)
    }
}
