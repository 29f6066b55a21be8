/*
 * Tests the Imported files screen, where each import goes through pick. pick registers the file's
 * bytes for a content uri in Robolectric's content resolver, then answers the screen's
 * OPEN_DOCUMENT request with that uri. After importing a KML, a KMZ and an empty file, the test
 * renames one entry, hides another, deletes it and opens the rest. At each step it checks both the
 * UI and the rows returned by kmlFileDao. Finally it checks that the map's KML source holds the
 * remaining point.
 */
package com.valbelia.whosclaimbc.ui.kml

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.valbelia.whosclaimbc.MainActivity
import com.valbelia.whosclaimbc.ui.map.MapOverlays
import com.valbelia.whosclaimbc.ui.track.app
import com.valbelia.whosclaimbc.ui.track.await
import com.valbelia.whosclaimbc.ui.track.io
import com.valbelia.whosclaimbc.ui.track.mapSourceJson
import com.valbelia.whosclaimbc.ui.track.menu
import com.valbelia.whosclaimbc.ui.track.waitForText
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9: main menu → Imported files; documents come back from the system file picker. */
@RunWith(RobolectricTestRunner::class)
class KmlManageTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This is a getter, so the DAO is looked up on the application that is running when it is
     * used.
     */
    private val dao get() = app.container.database.kmlFileDao()

    private fun kml(placemarks: String) =
        """<?xml version="1.0"?><kml xmlns="http://www.opengis.net/kml/2.2"><Document>$placemarks</Document></kml>"""

    /**
     * Written in lon,lat order, as KML requires.
     */
    private fun point(name: String, lon: Double, lat: Double) =
        "<Placemark><name>$name</name><Point><coordinates>$lon,$lat,0</coordinates></Point></Placemark>"

    /** Taps Import and answers the OpenDocument request with a content uri holding [bytes]. */
    private fun pick(fileName: String, bytes: ByteArray) {
        // The uri's last path part ends in fileName, which is what the list shows as the original
        // file name.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F$fileName")
        // Registered before the click, so the screen can read the bytes as soon as the picker
        // returns the uri.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        compose.onNodeWithContentDescription("Import KML/KMZ").performClick()
        compose.waitForIdle()
        // The Import tap must have started an activity for result; that request is taken here and
        // answered.
        val request = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // RESULT_OK with the uri as data is what the screen receives from the picker.
        shadowOf(compose.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun importsKmlAndKmzRefusesEmptyRenamesHidesDeletesAndOpens() {
        compose.onNodeWithText("Imported files").performClick()
        pick("trail.kml", kml(point("Trailhead", -121.5, 50.25)).toByteArray())
        compose.waitForText("trail.kml")
        val kmz = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                zip.putNextEntry(ZipEntry("doc.kml"))
                zip.write(kml(point("Camp", -120.75, 49.5)).toByteArray())
            }
        }.toByteArray()
        pick("camp.kmz", kmz)
        compose.waitForText("camp.kmz")
        // The display name drops the extension, while the original file name is kept as it was.
        compose.onNodeWithText("camp").assertExists()

        pick("empty.kml", kml("<Placemark><name>No geometry</name></Placemark>").toByteArray())
        compose.waitForText("No placemarks found in empty.kml.")
        // The empty file was refused, so only the two earlier imports are in the table.
        assertEquals(2, io { dao.all() }.size)

        compose.menu("trail", "Rename")
        // The rename dialog's text field is the only node that accepts text input.
        compose.onNode(hasSetTextAction()).performTextReplacement("Ridge trail")
        compose.onNodeWithText("Rename").performClick()
        compose.waitForText("Ridge trail")

        compose.onNodeWithContentDescription("Hide camp").performClick()
        // The table changes first; the icon switches only after the list redraws.
        compose.waitUntil(5_000) { !io { dao.all() }.single { it.name == "camp" }.visible }
        // The list redraws from the table's next emission.
        compose.await { compose.onAllNodesWithContentDescription("Show camp").fetchSemanticsNodes().isNotEmpty() }

        compose.menu("camp", "Delete")
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(5_000) { io { dao.all() }.size == 1 }
        val kept = io { dao.all() }.single()
        // Renaming changes only the display name and leaves the original file name as it was.
        assertEquals("Ridge trail" to "trail.kml", kept.name to kept.originalName)

        compose.menu("Ridge trail", "Open")
        compose.waitUntil(5_000) { compose.mapSourceJson(MapOverlays.KML_SOURCE_ID) != null }
        // The source's GeoJSON keeps the lon,lat order that the KML used: [-121.5,50.25].
        assertTrue(compose.mapSourceJson(MapOverlays.KML_SOURCE_ID)!!.contains("[-121.5,50.25]"))
    }
}
