/*
 * Records a GPS track in a foreground service. A start intent reads the distance and interval
 * settings, inserts a track row, then subscribes to fused location updates on the main looper.
 * Each accepted fix updates in-memory totals and is buffered, and every five points are written as
 * a batch on the IO dispatcher. A once-per-second loop and each accepted fix refresh the shared
 * state flow, and each accepted fix also updates the notification. A stop intent removes the
 * updates, snapshots the totals, writes the remaining points and final figures, and only then
 * stops the service; the companion's state flow is also the guard that decides whether start and
 * stop act.
 */
package com.valbelia.whosclaimbc.track

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.valbelia.whosclaimbc.MainActivity
import com.valbelia.whosclaimbc.R
import com.valbelia.whosclaimbc.WhosClaimApp
import com.valbelia.whosclaimbc.data.db.TrackEntity
import com.valbelia.whosclaimbc.data.db.TrackPointEntity
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class TrackRecorderService : Service() {

    /**
     * Coroutines start on the main thread and location callbacks arrive on the main looper, so the
     * plain mutable fields below are touched from one thread; only database calls move to IO.
     * SupervisorJob keeps one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var fused: FusedLocationProviderClient
    private var listener: LocationListener? = null
    // True from a start until its track row is inserted and the state is Recording.
    private var starting = false

    /**
     * Per-recording totals, reset after each new track row is inserted and copied out by
     * stopRecording.
     */
    private var trackId: Long = 0
    private var startedAt: Long = 0
    private var distanceMeters: Double = 0.0
    private var maxSpeedMps: Double = 0.0
    private var pointCount: Int = 0
    private var lastPoint: Location? = null
    /**
     * Starts at 0, so the first fix always passes the time check, because now minus 0 exceeds any
     * interval.
     */
    private val lastPointAt = AtomicLong(0L)
    private val pendingPoints = mutableListOf<TrackPointEntity>()

    /**
     * Defaults that each start overwrites from settings; the same values are the fallbacks when a
     * read fails.
     */
    private var minDistanceMeters: Float = 10f
    private var intervalMillis: Long = 5_000L

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it; a null or unknown action just stops the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startRecording()
            ACTION_STOP -> stopRecording()
            else -> stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun startRecording() {
        // Repeat starts are ignored while a start is under way or the state is Recording, which
        // the coroutine below sets after the track row is inserted.
        if (_liveState.value is TrackLiveState.Recording || starting) return

        // Either fine or coarse permission is enough to record.
        val hasFine = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasFine && !hasCoarse) {
            _liveState.value = TrackLiveState.Idle
            stopSelf()
            return
        }

        // Foreground is entered before any suspension, because a service launched through
        // startForegroundService must call startForeground promptly.
        createNotificationChannel()
        val notification = buildNotification("Starting…", 0.0, 0.0, 0L)
        startForeground(NOTIFICATION_ID, notification)

        // Set before the launch, so an ACTION_START that arrives during the settings reads or the
        // insert is ignored.
        starting = true
        scope.launch {
            val container = (application as WhosClaimApp).container
            val store = container.trackSettings
            // Settings reads fall back to defaults on timeout or error
            minDistanceMeters = try {
                withTimeoutOrNull(2_000) { store.minDistanceMeters.first() }
            } catch (e: Exception) {
                null
            } ?: 10f
            intervalMillis = TimeUnit.SECONDS.toMillis(
                (
                    try {
                        withTimeoutOrNull(2_000) { store.pointIntervalSeconds.first() }
                    } catch (e: Exception) {
                        null
                    } ?: 5
                    ).toLong(),
            )

            val dao = container.database.trackDao()
            val now = System.currentTimeMillis()
            val df = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            val name = "Track ${df.format(now)}"
            // The insert returns the new row id. The start coordinates stay 0.0 until the first
            // accepted fix calls setStart.
            trackId = withContext(Dispatchers.IO) {
                dao.insertTrack(
                    TrackEntity(
                        name = name,
                        startedAt = now,
                        endedAt = null,
                        distanceMeters = 0.0,
                        durationMillis = 0L,
                        avgSpeedMps = 0.0,
                        maxSpeedMps = 0.0,
                        pointCount = 0,
                        startLat = 0.0,
                        startLon = 0.0,
                        endLat = null,
                        endLon = null,
                        isRecording = true,
                    ),
                )
            }
            startedAt = now
            distanceMeters = 0.0
            maxSpeedMps = 0.0
            pointCount = 0
            lastPoint = null
            pendingPoints.clear()

            listener = object : LocationListener {
                override fun onLocationChanged(loc: Location) {
                    onLocation(loc)
                }
            }

            // The interval is only the requested update rate; onLocation also filters fixes by
            // elapsed time and by distance.
            val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMillis)
                .setWaitForAccurateLocation(false)
                .build()

            // The listener was assigned just above, so the non-null assertion holds. A failed
            // request goes through the same path as ACTION_STOP.
            val task = fused.requestLocationUpdates(req, listener!!, Looper.getMainLooper())
            task.addOnFailureListener {
                stopRecording()
            }

            // Recording is published only after the row exists and updates are requested, and
            // starting is cleared after that.
            _liveState.value = TrackLiveState.Recording(
                trackId = trackId,
                distanceMeters = 0.0,
                currentSpeedMps = 0.0,
                elapsedMillis = 0L,
                pointCount = 0,
            )
            starting = false
            updateLiveState()

            // elapsed tick every second
            launch {
                delay(1_000)
                while (isRecording()) {
                    updateLiveState()
                    delay(1_000)
                }
            }
        }
    }

    /**
     * A fix is kept only if enough time has passed since the last kept point and it lies at least
     * the minimum distance away. Example with 5000 ms and 10 m: a fix 3 s later is dropped, one 6
     * s later but 8 m away is dropped, and one 6 s later and 12 m away is kept and adds 12 m.
     */
    private fun onLocation(loc: Location) {
        val now = System.currentTimeMillis()
        val last = lastPoint
        val lastAt = lastPointAt.get()
        val timeOk = (now - lastAt) >= intervalMillis
        val distOk = last == null ||
            TrackStats.haversineMeters(last.latitude, last.longitude, loc.latitude, loc.longitude) >= minDistanceMeters.toDouble()
        if (!timeOk || !distOk) return

        // The first kept point records the track's start coordinates. Distance accumulates only
        // between consecutive kept points.
        if (last == null) {
            scope.launch {
                withContext(Dispatchers.IO) {
                    (application as WhosClaimApp).container.database.trackDao()
                        .setStart(trackId, loc.latitude, loc.longitude)
                }
            }
        } else {
            distanceMeters += TrackStats.haversineMeters(
                last.latitude, last.longitude, loc.latitude, loc.longitude,
            )
        }

        // A negative speed counts as 0 for the maximum, and the stored point gets null instead.
        val speed = if (loc.speed >= 0f) loc.speed.toDouble() else 0.0
        if (speed > maxSpeedMps) maxSpeedMps = speed

        pointCount++
        lastPoint = loc
        lastPointAt.set(now)

        val entity = TrackPointEntity(
            trackId = trackId,
            timestamp = now,
            lat = loc.latitude,
            lon = loc.longitude,
            altitude = if (loc.hasAltitude()) loc.altitude else null,
            speedMps = if (loc.speed >= 0f) loc.speed.toDouble() else null,
            accuracy = loc.accuracy,
        )
        pendingPoints.add(entity)
        // Points are written five at a time; any remainder is written in stopRecording.
        if (pendingPoints.size >= 5) {
            flushPoints()
        }
        updateLiveState()
        updateNotification()
    }

    /**
     * The batch is copied and the buffer cleared before the launch, so points added later go into
     * the next batch and do not change the list being written.
     */
    private fun flushPoints() {
        if (pendingPoints.isEmpty()) return
        val batch = pendingPoints.toList()
        pendingPoints.clear()
        scope.launch {
            withContext(Dispatchers.IO) {
                (application as WhosClaimApp).container.database.trackDao()
                    .insertPoints(batch)
            }
        }
    }

    /**
     * When not Recording there is nothing to finalize, so the service simply stops itself.
     */
    private fun stopRecording() {
        if (_liveState.value !is TrackLiveState.Recording) {
            stopSelf()
            return
        }
        listener?.let { fused.removeLocationUpdates(it) }
        listener = null

        val now = System.currentTimeMillis()
        val duration = now - startedAt
        // Average speed in m/s, for example 1500 m over 600000 ms gives 1500 / 600 = 2.5.
        val avg = if (duration > 0) distanceMeters / (duration / 1000.0) else 0.0
        val lastPt = lastPoint
        // The track's figures are taken now, so a start that follows at once cannot change them.
        val id = trackId
        val dist = distanceMeters
        val maxSpeed = maxSpeedMps
        val count = pointCount
        val batch = pendingPoints.toList()
        pendingPoints.clear()

        // Idle is set at once, so the ticker loop ends and repeated stops take the early branch.
        _liveState.value = TrackLiveState.Idle
        stopForeground(STOP_FOREGROUND_REMOVE)

        scope.launch {
            val dao = (application as WhosClaimApp).container.database.trackDao()
            withContext(Dispatchers.IO) {
                if (batch.isNotEmpty()) {
                    dao.insertPoints(batch)
                }
                dao.updateTrack(
                    id = id,
                    endedAt = now,
                    distanceMeters = dist,
                    durationMillis = duration,
                    avgSpeedMps = avg,
                    maxSpeedMps = maxSpeed,
                    pointCount = count,
                    endLat = lastPt?.latitude,
                    endLon = lastPt?.longitude,
                    isRecording = false,
                )
            }
            // The service stops only after the writes finish, because onDestroy cancels the scope
            // and would abort them, and not when a new recording has started meanwhile.
            if (_liveState.value !is TrackLiveState.Recording && !starting) stopSelf()
        }
    }

    /**
     * Does nothing unless the state is Recording. Current speed comes from the last kept point and
     * is 0 before any point exists or when that point's speed is negative.
     */
    private fun updateLiveState() {
        val cur = _liveState.value as? TrackLiveState.Recording ?: return
        val now = System.currentTimeMillis()
        val speed = lastPoint?.let { if (it.speed >= 0f) it.speed.toDouble() else 0.0 } ?: 0.0
        _liveState.value = cur.copy(
            distanceMeters = distanceMeters,
            currentSpeedMps = speed,
            elapsedMillis = now - startedAt,
            pointCount = pointCount,
        )
    }

    /**
     * Called only on kept fixes, so the notification's elapsed time advances only when a point is
     * accepted and not with the one-second tick.
     */
    private fun updateNotification() {
        val cur = _liveState.value as? TrackLiveState.Recording ?: return
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIFICATION_ID, buildNotification("Recording track", cur.distanceMeters, cur.currentSpeedMps, cur.elapsedMillis))
    }

    /**
     * With no distance and no elapsed time, the text is a placeholder. The initial "Starting…"
     * call passes zeros and so takes this branch.
     */
    private fun buildNotification(title: String, dist: Double, speed: Double, elapsed: Long): Notification {
        val content = if (!(dist > 0.0) && elapsed <= 0L) {
            "Tap to open Who's Claim (BC)"
        } else {
            "${TrackStats.formatDistance(dist)} · ${TrackStats.formatSpeed(speed)} · ${TrackStats.formatDuration(elapsed)}"
        }
        // NEW_TASK with CLEAR_TOP brings an existing MainActivity forward instead of stacking
        // another one.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The fixed request code with UPDATE_CURRENT reuses one PendingIntent for every
        // notification update.
        val pi = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentIntent(pi)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Low importance shows the notification without sound. Creating a channel that already exists
     * with the same id does not create a duplicate, so each start can call this.
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Track recording",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Shown while a GPS track is being recorded"
            setShowBadge(false)
        }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    /**
     * Cancelling the scope also cancels the ticker and any database writes still running, which is
     * why stopRecording waits for its writes before it calls stopSelf.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "track_recording"
        private const val NOTIFICATION_ID = 42
        const val ACTION_START = "com.example.whosclaimbc.track.START"
        const val ACTION_STOP = "com.example.whosclaimbc.track.STOP"

        /**
         * Held in the companion, so the state is shared with observers across the process and
         * outlives each service instance.
         */
        private val _liveState = MutableStateFlow<TrackLiveState>(TrackLiveState.Idle)
        val liveState: StateFlow<TrackLiveState> = _liveState.asStateFlow()

        fun isRecording(): Boolean = _liveState.value is TrackLiveState.Recording

        /**
         * Uses startForegroundService, which startRecording answers with startForeground.
         */
        fun start(context: Context) {
            val intent = Intent(context, TrackRecorderService::class.java).apply {
                action = ACTION_START
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Delivers ACTION_STOP; if nothing is recording, the service just stops itself.
         */
        fun stop(context: Context) {
            val intent = Intent(context, TrackRecorderService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }
    }
}
