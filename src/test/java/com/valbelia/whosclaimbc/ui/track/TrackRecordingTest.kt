package com.valbelia.whosclaimbc.ui.track

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valbelia.whosclaimbc.MainActivity
import com.valbelia.whosclaimbc.R
import com.valbelia.whosclaimbc.feedFix
import com.valbelia.whosclaimbc.grantLocationPermission
import com.valbelia.whosclaimbc.track.TrackRecorderService
import com.valbelia.whosclaimbc.track.TrackStats
import com.valbelia.whosclaimbc.ui.map.MapOverlays
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TrackRecordingTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /** The recorder times fixes by the wall clock, which Robolectric does not fake. */
    private fun pastInterval() = Thread.sleep(3_100)

    /** Job 6: My Tracks -> new recording; fed fixes are kept by the TrackSettings rules; stop. */
    @Test
    fun recordsFixesByIntervalAndMinimumDistanceThenStops() {
        grantLocationPermission()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking {
            app.container.trackSettings.setPointIntervalSeconds(3)
            app.container.trackSettings.setMinDistanceMeters(50f)
        }
        compose.onNodeWithText("My Tracks").performClick()
        compose.onNodeWithText("Start Recording").performClick()
        compose.waitForText("Point interval: 3s")
        compose.onNodeWithText("START TRACK RECORDING").performClick()

        // Robolectric records the service start; the test runs it as Android would.
        val start = shadowOf(app).nextStartedService
        assertEquals(TrackRecorderService.ACTION_START, start.action)
        // A second start before the first has its track row adds no second track. The commands go
        // straight to the service, as Android sends them, with no looper pass between them.
        val service = Robolectric.buildService(TrackRecorderService::class.java, start).create()
        service.get().onStartCommand(start, 0, 1)
        service.get().onStartCommand(start, 0, 2)
        compose.await { TrackRecorderService.isRecording() }
        val nm = app.getSystemService(NotificationManager::class.java)
        val posted = shadowOf(nm).allNotifications.single()
        assertEquals(R.drawable.ic_notification, posted.smallIcon.resId)

        // 0.001 degrees of latitude is about 111 m.
        val lon = -123.0
        feedFix(49.000, lon) // kept: first fix
        feedFix(49.001, lon) // dropped: sooner than the 3 s interval
        pastInterval(); feedFix(49.0002, lon) // dropped: 22 m < 50 m
        for (i in 1..4) { pastInterval(); feedFix(49.000 + i * 0.001, lon) } // kept
        val meters = TrackStats.haversineMeters(49.0, lon, 49.004, lon)
        compose.waitForText(TrackStats.formatDistance(meters))
        // The fifth kept point flushes the batch, so the line shows on the map.
        compose.await { compose.mapSourceJson(MapOverlays.TRACK_SOURCE_ID)?.contains("49.004") == true }
        assertTrue(shadowOf(nm).allNotifications.single().extras.getString("android.text")!!
            .startsWith(TrackStats.formatDistance(meters)))

        compose.onNodeWithText("STOP RECORDING").performClick()
        val stop = shadowOf(app).nextStartedService
        assertEquals(TrackRecorderService.ACTION_STOP, stop.action)
        // Started again at once, while the stop's writes are pending: the stopped track keeps its
        // figures and the service stays up for the new recording.
        service.get().onStartCommand(stop, 0, 3)
        service.get().onStartCommand(start, 0, 4)
        val dao = app.container.database.trackDao()
        compose.await { TrackRecorderService.isRecording() && io { dao.all() }.any { it.endedAt != null } }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(service.get()).isStoppedBySelf)
        assertEquals(2, io { dao.all() }.size)
        val track = io { dao.all() }.single { !it.isRecording }
        assertEquals(5, track.pointCount)
        assertEquals(meters, track.distanceMeters, 0.01)
        assertEquals(49.0, track.startLat, 1e-9)
        assertEquals(49.004, track.endLat!!, 1e-9)
        assertFalse(track.isRecording)
        assertEquals(listOf(49.0, 49.001, 49.002, 49.003, 49.004), io { dao.pointsForTrack(track.id) }.map { it.lat })
        service.withIntent(stop).startCommand(0, 5)
        compose.await { shadowOf(service.get()).isStoppedBySelf }

        compose.onNodeWithText("Back").performClick()
        compose.waitForText(track.name)
        compose.onNodeWithText(TrackStats.formatDistance(meters)).assertExists()
    }
}
