/*
 * Runs the overlay as a foreground microphone service. onCreate adds the voice panel and mini-map
 * windows, then waitForVoiceToken retries every 3 s until markReady is posted to the main thread.
 * markReady connects the voice client on a worker thread and starts, at most once per guard flag,
 * a 5 s keep-alive loop, a 1 s HUD poll and the 2 s session watch. Worker threads change views
 * only through the main-looper handler. The stopped flag, set only in onDestroy, ends loops,
 * retries and the recording thread at their next check.
 */
package org.ralderex.launcher.overlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import org.ralderex.launcher.R
import org.ralderex.launcher.audio.AudioPlaybackEngine
import org.ralderex.launcher.audio.VoiceUdpClient
import org.ralderex.launcher.network.HudState
import org.ralderex.launcher.network.HudStateClient
import org.ralderex.launcher.network.WorldMapSnapshot
import org.ralderex.launcher.security.SessionVault
import org.ralderex.launcher.security.VoiceSessionRefresher

/**
 * Squared distance from a world point to the tile's rectangle, zero inside it. For example, width
 * 128 px at 1 block per pixel gives halfWidth 64; centre X 0 and worldX 100 give dx 36, so with Z
 * inside the result is 1296.
 */
internal fun tileDistanceSquared(tile: WorldMapSnapshot, worldX: Float, worldZ: Float): Float {
    val halfWidth = tile.width * tile.blocksPerPixel / 2f
    val halfHeight = tile.height * tile.blocksPerPixel / 2f
    val dx = (abs(worldX - tile.centerX) - halfWidth).coerceAtLeast(0f)
    val dz = (abs(worldZ - tile.centerZ) - halfHeight).coerceAtLeast(0f)
    return dx * dx + dz * dz
}

/**
 * Squared half-diagonal of the footprint; a 128×128 tile at 1 block per pixel gives 64² + 64² =
 * 8192.
 */
internal fun tileCoverageRadiusSquared(tile: WorldMapSnapshot): Float {
    val halfWidth = tile.width * tile.blocksPerPixel / 2f
    val halfHeight = tile.height * tile.blocksPerPixel / 2f
    return halfWidth * halfWidth + halfHeight * halfHeight
}

/**
 * Adds a half turn without wrapping, so yaw 90 gives 270 and yaw 270 gives 450.
 */
internal fun playerYawToMapRotation(yaw: Float): Float = yaw + 180f

/**
 * Foreground service that floats the voice button and the mini-map over the game, keeps the voice
 * link to the server and polls the player's HUD state.
 */
class VoiceOverlayService : Service() {
    val handler = Handler(Looper.getMainLooper())
    lateinit var voiceButton: VoiceButton
    lateinit var mapView: MiniMapView
    val stopped = AtomicBoolean(false)
    /**
     * Guard flags: markReady starts each job only when its flag flips from false, and clearing a
     * flag ends that job and lets the next markReady start it again.
     */
    val watchingSession = AtomicBoolean(false)
    val keepingVoiceAlive = AtomicBoolean(false)
    val pollingHud = AtomicBoolean(false)

    private val playback = AudioPlaybackEngine()
    private val voice = VoiceUdpClient { speakerId, frame -> playback.play(speakerId, frame) }
    /**
     * True while a connect runs or after it succeeded; a failed connect stores false so a later
     * markReady retries.
     */
    private val linked = AtomicBoolean(false)
    /**
     * Maps each guard flag to the only thread allowed to keep running its loop.
     */
    private val loopThreads = ConcurrentHashMap<AtomicBoolean, Thread>()
    private val talking = AtomicBoolean(false)
    @Volatile private var gamePresent = true
    private lateinit var panel: LinearLayout
    private lateinit var speakers: TextView
    private val hudClient = HudStateClient()
    /**
     * These four are used only inside pollHud, on the HUD loop thread.
     */
    private val tiles = MapTileCache()
    private val bitmaps = MapBitmapCache()
    private var mapImage: MapSnapshotImage? = null
    private var lastState: HudState? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        SessionVault.init(this)
        val notifications = getSystemService(NotificationManager::class.java)
        notifications.createNotificationChannel(NotificationChannel("voice", "گفت\u200cوگوی نزدیک\u200cبرد", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, "voice").setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name)).setContentText("گفت\u200cوگوی نزدیک\u200cبرد روشن است").build()
        // API 29 and later take the microphone service type; older versions use the two-argument
        // form.
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(1, notification)
        // 72 dp in pixels, for example 144 at density 2; the map window is twice that, 288 px
        // square.
        val size = (72 * resources.displayMetrics.density).toInt()
        voiceButton = VoiceButton(this).apply {
            setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> startTalking()
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> stopTalking()
                }
                // Consuming every event keeps the gesture on this view, so the matching UP or
                // CANCEL arrives and ends talking.
                true
            }
        }
        speakers = TextView(this).apply { setTextColor(0xFFFFFFFF.toInt()); setShadowLayer(4f, 0f, 0f, 0xFF000000.toInt()) }
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(voiceButton, LinearLayout.LayoutParams(size, size))
            addView(speakers)
        }
        mapView = MiniMapView(this)
        val windows = getSystemService(WindowManager::class.java)
        // -2 is WRAP_CONTENT, so the panel fits the button and speaker list.
        windows.addView(panel, overlayParams(-2, Gravity.START or Gravity.CENTER_VERTICAL))
        windows.addView(mapView, overlayParams(size * 2, Gravity.TOP or Gravity.END))
        waitForVoiceToken()
    }

    /**
     * Square window that never takes focus, so key input still reaches the app underneath.
     */
    private fun overlayParams(size: Int, gravity: Int) = WindowManager.LayoutParams(
        size, size, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
    ).also { it.gravity = gravity }

    /**
     * On ready it posts markReady; otherwise it calls itself again after 3 s unless stopped.
     */
    fun waitForVoiceToken() {
        markWaiting()
        VoiceSessionRefresher.ensureFresh(
            onReady = { handler.post { markReady() } },
            onWaiting = { handler.postDelayed({ if (!stopped.get()) waitForVoiceToken() }, 3_000) },
        )
    }

    fun markWaiting() {
        voiceButton.state = if (SessionVault.voiceMuted()) VoiceButton.State.Muted else VoiceButton.State.Waiting
    }

    fun markGameNotPresent() {
        gamePresent = false
        voiceButton.state = VoiceButton.State.GameNotPresent
    }

    /** Shows ready, links the voice client once, then starts each loop that is not running yet. */
    fun markReady() {
        if (stopped.get()) return
        showPresence()
        Thread({
            // Only the caller that flips linked from false runs connect.
            if (linked.compareAndSet(false, true)) {
                ConnectingStart(this).invoke()
                linked.set(voice.connect())
                ConnectingDone(this).invoke(if (linked.get()) "connected" else "failed")
            }
            if (!linked.get()) return@Thread
            if (keepingVoiceAlive.compareAndSet(false, true)) loop(keepingVoiceAlive, 5_000) {
                voice.keepAlive()
                VoiceSessionRefresher.ensureFresh()
            }
            if (pollingHud.compareAndSet(false, true)) loop(pollingHud, 1_000) { pollHud() }
            // The session watch runs on the main handler, not a loop thread.
            if (watchingSession.compareAndSet(false, true)) handler.post(SessionWatchTask(this))
        }, "voice-connect").start()
    }

    private fun showPresence() {
        // Branch order sets priority: muted, then game missing, then talking, then ready.
        voiceButton.state = when {
            SessionVault.voiceMuted() -> VoiceButton.State.Muted
            !gamePresent -> VoiceButton.State.GameNotPresent
            talking.get() -> VoiceButton.State.Talking
            else -> VoiceButton.State.Ready
        }
    }

    /** A loop started again for the same flag replaces one still asleep, so a flag never runs two. */
    private fun loop(flag: AtomicBoolean, periodMillis: Long, work: () -> Unit) = Thread({
        // The thread is registered before start, so a later thread for the same flag replaces it
        // and this one leaves after at most one more sleep.
        while (flag.get() && !stopped.get() && loopThreads[flag] === Thread.currentThread()) {
            // Failures are swallowed so one bad run does not end the loop.
            runCatching(work)
            Thread.sleep(periodMillis)
        }
    }, "voice-overlay-loop").also { loopThreads[flag] = it }.start()

    private fun pollHud() {
        val token = SessionVault.voiceToken() ?: return
        // Cached keys, nearest to the previous position first; before the first successful poll
        // this is null and an empty list is sent.
        val known = lastState?.let { last -> tiles.values.sortedWith(KnownTileDistanceComparator(last)).map { it.tileKey() } }
        val state = hudClient.fetch(token, known.orEmpty(), mapImage != null)
        // A failed fetch marks the game missing but keeps cached tiles and the last image.
        if (state == null) {
            handler.post { markGameNotPresent() }
            return
        }
        lastState = state
        SessionVault.updateCurrentServer(state.serverId, state.voiceDisabled)
        SessionVault.markVoiceMuted(state.muted)
        // An equal version also replaces the cached tile, and the lookup refreshes its access
        // order.
        state.mapTiles.sortedWith(IncomingTileDistanceComparator(state)).forEach { tile ->
            val cached = tiles[tile.tileKey()]
            if (cached == null || tile.version >= cached.version) tiles[tile.tileKey()] = tile
        }
        val nearby = tiles.values.filter(CachedTileWorldFilter(state)).filter(CachedTileRadiusFilter(state))
            .sortedWith(CachedTileDistanceComparator(state))
        val snapshot = state.mapSnapshot
        // Tiles win over the server snapshot, and a matching current image is reused, so a new
        // image is built only on change.
        mapImage = when {
            nearby.isNotEmpty() -> mapImage?.takeIf { it.matchesTiles(nearby) } ?: MapSnapshotImage.fromTiles(nearby, bitmaps)
            snapshot != null -> mapImage?.takeIf { it.matches(snapshot) } ?: MapSnapshotImage.from(snapshot)
            else -> null
        }
        // Captured so the posted block draws this poll's image even if a later poll replaces
        // mapImage.
        val image = mapImage
        handler.post {
            gamePresent = true
            showPresence()
            speakers.text = state.speakers.joinToString("\n") { it.displayName }
            mapView.show(state, image)
        }
    }

    private fun startTalking() {
        // A second DOWN while the microphone thread still runs is dropped by the compareAndSet.
        if (!SessionVault.voiceAvailable() || !talking.compareAndSet(false, true)) return
        voiceButton.state = VoiceButton.State.Talking
        Thread({
            // The buffer is at least four frames (3840 bytes). Any failure yields null, so only
            // the cleanup below runs.
            val recorder = runCatching {
                val minBuffer = AudioRecord.getMinBufferSize(48_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 48_000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, FRAME_BYTES * 4)).also { it.startRecording() }
            }.getOrNull()
            val buffer = ByteArray(FRAME_BYTES)
            while (recorder != null && talking.get() && !stopped.get()) {
                // Zero or negative results, which AudioRecord uses for errors, send nothing.
                val length = recorder.read(buffer, 0, buffer.size)
                if (length > 0) voice.sendOpusFrame(buffer, length)
            }
            runCatching { recorder?.stop() }
            recorder?.release()
            voice.sendSpeakingStopped()
            // Cleared here too, so a recorder that failed to open does not leave talking stuck at
            // true.
            talking.set(false)
        }, "voice-microphone").start()
    }

    private fun stopTalking() {
        // The microphone thread sees this after its current read, then releases the recorder and
        // sends the stop.
        talking.set(false)
        showPresence()
    }

    override fun onDestroy() {
        stopped.set(true)
        talking.set(false)
        watchingSession.set(false)
        keepingVoiceAlive.set(false)
        pollingHud.set(false)
        // Drops every pending post, including the session watch and token retries.
        handler.removeCallbacksAndMessages(null)
        voice.close()
        playback.release()
        val windows = getSystemService(WindowManager::class.java)
        // Each removal runs on its own, so a failure on one window does not skip the other.
        listOf<View>(panel, mapView).forEach { runCatching { windows.removeView(it) } }
        super.onDestroy()
    }

    private companion object {
        /** 480 mono 16-bit samples: 10 ms at 48 kHz. */
        const val FRAME_BYTES = 480 * 2
    }
}
