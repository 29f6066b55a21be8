/*
 * Checks the data rules the app's jobs rest on: claim lookup by point, hiding and deduping of
 * lapsed claims, GeoJSON and KML parsing, the KML store, and the sync status wording. The lookup
 * test lets the app's start-up seeding finish, then clears every table and inserts its own rows,
 * so only those rows can match. The parser, dedupe and status tests are pure and touch no
 * database. The KML fixture feeds both the parser test and the store test, so a change to it
 * shifts both sets of expected values.
 */
package com.valbelia.whosclaimbc.data

import androidx.test.core.app.ApplicationProvider
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.arcgis.GeoJsonParser
import com.valbelia.whosclaimbc.data.db.ClaimEntity
import com.valbelia.whosclaimbc.data.db.HistoricalClaimEntity
import com.valbelia.whosclaimbc.data.kml.KmlFeature
import com.valbelia.whosclaimbc.data.kml.KmlFeatureJson
import com.valbelia.whosclaimbc.data.kml.KmlParser
import com.valbelia.whosclaimbc.data.model.HistoricalClaim
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data rules the jobs rest on, through the app's own container (Room opened as the app opens it). */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Taken from the running application, so the database, repository and KML store are the
     * objects the app itself wires together.
     */
    private val container = ApplicationProvider.getApplicationContext<WhosClaimApp>().container

    /** An L-shaped claim: its bbox covers (lon -121.5, lat 53.05), its shape does not. */
    private val lShape = """{"type":"Polygon","coordinates":[[[-121.6,53.0],[-121.4,53.0],[-121.4,53.04],
        [-121.56,53.04],[-121.56,53.1],[-121.6,53.1],[-121.6,53.0]]]}"""

    /**
     * Fills the ClaimEntity constructor by position, so any change to its field order must be
     * mirrored here. The last four numbers are lShape's extent as min lon, min lat, max lon, max
     * lat, the same order the parser test reads back.
     */
    private fun claim(id: Long, geometry: String) = ClaimEntity(
        id, "Claim $id", null, null, null, null, null, null, null, null, 20.0, null, null, null,
        "Owner $id", 100.0, 1.0, null, null, geometry, -121.6, 53.0, -121.4, 53.1,
    )

    @Test
    fun claimLookupIsBboxThenExactShapeAndLapsedHidesCurrentTenures() = runBlocking {
        val db = container.database
        val repo = container.claimRepository
        // The app seeds its starter cache in the background at start (lapsed claims last): let it
        // finish, then start from empty tables.
        withTimeout(15_000) { while (repo.cachedHistoricalClaimCount() == 0) delay(50) }
        withContext(Dispatchers.IO) {
            // Room's clearAllTables refuses the main thread, and under Robolectric the test runs
            // on it, hence the IO dispatcher.
            db.clearAllTables()
            db.claimDao().upsertAll(listOf(claim(1001, lShape)))
            // Tenure 1001 is both current and lapsed, while 2002 is only lapsed; the
            // visible-lapsed assertions below rest on this overlap. The 25 000 stored for 2002 is
            // expected back as 2.5 hectares, which is 25 000 / 10 000.
            db.historicalClaimDao().upsertAll(listOf(
                HistoricalClaimEntity(1001, 10_000.0, lShape, -121.6, 53.0, -121.4, 53.1),
                HistoricalClaimEntity(2002, 25_000.0, lShape, -121.6, 53.0, -121.4, 53.1),
            ))
        }
        // (53.02, -121.5) lies in the L's lower bar, which covers lat 53.0 to 53.04 across the
        // whole lon range -121.6 to -121.4.
        assertEquals(listOf(1001L), repo.findClaimsAt(53.02, -121.5).map { it.tenureNumberId })
        // Inside the bbox, outside the L: no hit.
        assertTrue(repo.findClaimsAt(53.07, -121.5).isEmpty())
        // Lat 52.0 is below the bbox's minimum of 53.0, so no shape test is reached at all.
        assertTrue(repo.findClaimsAt(52.0, -121.5).isEmpty())
        // A lapsed tenure that is also current is not listed or counted as lapsed.
        assertEquals(listOf(2002L), repo.visibleHistoricalClaims().map { it.tenureNumberId })
        assertEquals(1, repo.cachedVisibleHistoricalCount())
        assertEquals(2.5, repo.visibleHistoricalClaims().single().areaInHectares!!, 1e-9)
        // Tap-identify lists the claim with its tenure link.
        val hit = repo.identifyAt(53.02, -121.5, true, false, false, emptySet()).single()
        assertEquals("Claim 1001", hit.name)
        // The identify result carries a link that includes the tenure number.
        assertTrue(hit.url!!.contains("1001"))
    }

    @Test
    fun historicalDedupeKeepsHighestRevision() {
        // The revision also fills the third field as a Double. Geometry and extent are left as
        // "{}" and zeros because the assertions read only the id and the revision.
        fun h(id: Long, rev: Int?) = HistoricalClaim(id, rev, rev?.toDouble(), "{}", 0.0, 0.0, 0.0, 0.0)
        // Tenure 1 arrives as revisions 1, 3 and 2, and 3 wins whatever the order. Tenure 2 pairs
        // null with 0; the test expects these to tie, so null ranks like 0 here.
        val kept = HistoricalClaim.dedupeLatest(listOf(h(1, 1), h(1, 3), h(1, 2), h(2, null), h(2, 0)))
            .associateBy { it.tenureNumberId }
        assertEquals(3, kept.getValue(1).revisionNumber)
        assertNull(kept.getValue(2).revisionNumber) // a tie keeps the first seen
    }

    @Test
    fun geoJsonFeatureParsesPropertiesAndBbox() {
        // Properties use the service's upper-case field names, and the good-to date is read as raw
        // epoch milliseconds with no conversion.
        val feature = JSONObject(
            """{"type":"Feature","properties":{"TENURE_NUMBER_ID":1234567,"CLAIM_NAME":"GOLD RUN",
            "OWNER_NAME":"A. Miner","AREA_IN_HECTARES":20.5,"GOOD_TO_DATE":1767225600000},
            "geometry":$lShape}""",
        )
        val claim = GeoJsonParser.parseFeature(feature)!!
        assertEquals(1234567L, claim.tenureNumberId)
        assertEquals("GOLD RUN", claim.claimName)
        assertEquals(1767225600000L, claim.goodToDate)
        // The extent is computed from the ring's coordinates: lon runs from -121.6 to -121.4 and
        // lat from 53.0 to 53.1.
        assertEquals(listOf(-121.6, 53.0, -121.4, 53.1), listOf(claim.bboxMinLon, claim.bboxMinLat, claim.bboxMaxLon, claim.bboxMaxLat))
        // Without a tenure number a lapsed claim is dropped; a feature without geometry always is.
        assertNull(GeoJsonParser.parseHistoricalFeature(JSONObject("""{"properties":{},"geometry":$lShape}""")))
        assertNull(GeoJsonParser.parseFeature(JSONObject("""{"properties":{"TENURE_NUMBER_ID":1}}""")))
    }

    /**
     * Four placemarks, the last with no geometry, so the parser is expected to return three.
     * Coordinates are written KML-style as lon,lat,alt.
     */
    private val kml = """<?xml version="1.0"?><kml xmlns="http://www.opengis.net/kml/2.2"><Document>
        <Placemark><name>Camp</name><Point><coordinates>-121.55,53.02,0</coordinates></Point></Placemark>
        <Placemark><name>Trail</name><LineString><coordinates>
            -121.5,53.0,0 -121.4,53.1,0
        </coordinates></LineString></Placemark>
        <Placemark><name>Lot</name><Polygon>
            <outerBoundaryIs><LinearRing><coordinates>-121,53 -120,53 -120,54 -121,53</coordinates></LinearRing></outerBoundaryIs>
            <innerBoundaryIs><LinearRing><coordinates>-120.8,53.2 -120.6,53.2 -120.6,53.4 -120.8,53.2</coordinates></LinearRing></innerBoundaryIs>
        </Polygon></Placemark>
        <Placemark><name>Nothing</name></Placemark>
        </Document></kml>"""

    @Test
    fun kmlParsesPointsLinesAndPolygonsAsLatLon() {
        val features = KmlParser.parse(kml)
        assertEquals(3, features.size)
        // KML "-121.55,53.02,0" becomes Point(lat 53.02, lon -121.55): the parser swaps to
        // lat-first and drops the altitude.
        assertEquals(KmlFeature.Point(53.02, -121.55, "Camp"), features[0])
        // Whitespace-separated tuples across several lines each become one point.
        assertEquals(listOf(53.0 to -121.5, 53.1 to -121.4), (features[1] as KmlFeature.LineString).points)
        val lot = features[2] as KmlFeature.Polygon
        // The outer ring keeps its closing point, which repeats the first point, so four points
        // come back rather than three.
        assertEquals(4, lot.outerRing.size)
        assertEquals(53.2 to -120.8, lot.holes.single().first())
        // The store keeps features as JSON (featuresJson below), so encode then decode must give
        // back an equal list.
        assertEquals(features, KmlFeatureJson.decode(KmlFeatureJson.encode(features)))
    }

    @Test
    fun kmlStoreImportsKmlAndKmzAndRefusesEmptyFiles() = runBlocking {
        val store = container.kmlStore
        // The stored name is the file name without its extension, as the sorted names below show.
        val kmlId = store.importFromBytes("route.kml", kml.toByteArray())!!
        // Builds a KMZ in memory: a zip whose single entry, doc.kml, holds the same KML.
        val kmz = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("doc.kml")); it.write(kml.toByteArray()) }
        }.toByteArray()
        val kmzId = store.importFromBytes("packed.kmz", kmz)!!
        // A file with no placemarks is refused with null and never stored.
        assertNull(store.importFromBytes("empty.kml", "<kml><Document/></kml>".toByteArray()))
        // Sorted, since the order allOnce returns is not part of the contract tested here.
        assertEquals(listOf("packed", "route"), store.allOnce().map { it.name }.sorted())
        // The KMZ's stored features equal a direct parse of the KML, so the unzip path loses
        // nothing.
        assertEquals(KmlParser.parse(kml), KmlFeatureJson.decode(store.byId(kmzId)!!.featuresJson))
        store.rename(kmlId, "Renamed")
        store.setVisible(kmlId, false)
        val renamed = store.byId(kmlId)!!
        assertEquals("Renamed", renamed.name)
        assertFalse(renamed.visible)
        store.delete(kmzId)
        assertNull(store.byId(kmzId))
    }

    @Test
    fun claimDataStatusRules() {
        // Now is day 100, so subtracting up to 14 days never goes below zero.
        val now = TimeUnit.DAYS.toMillis(100)
        val day = TimeUnit.DAYS.toMillis(1)
        // The arguments are three counts, the last sync time (null for never) and the current
        // time.
        val empty = ClaimDataStatus.from(0, 0, 0, null, now)
        assertTrue(empty.isEmpty)
        assertEquals("Tap to sync and download claim data", empty.actionHint)
        assertEquals("never", empty.lastSyncPhrase)
        // Exactly four days is not stale; a millisecond more is.
        assertFalse(ClaimDataStatus.from(5, 0, 0, now - 4 * day, now).isStale)
        val stale = ClaimDataStatus.from(5, 0, 0, now - 4 * day - 1, now)
        assertTrue(stale.isStale)
        // Four days and 1 ms still reads "4 days ago", so elapsed whole days are rounded down.
        assertEquals("4 days ago", stale.lastSyncPhrase)
        // One millisecond short of a day counts as zero days and reads "today".
        assertEquals("today", ClaimDataStatus.from(5, 0, 0, now - day + 1, now).lastSyncPhrase)
        assertEquals("2 weeks ago", ClaimDataStatus.from(5, 0, 0, now - 14 * day, now).lastSyncPhrase)
        // Exactly one day reads "yesterday", and the first count is the number of active claims in
        // the summary.
        assertEquals("5 active claims (synced yesterday)", ClaimDataStatus.from(5, 1, 1, now - day, now).summary)
    }
}
