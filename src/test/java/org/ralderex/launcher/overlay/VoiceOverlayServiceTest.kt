package org.ralderex.launcher.overlay

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.ralderex.launcher.awaitHealth
import org.ralderex.launcher.launch
import org.ralderex.launcher.network.HudStateClient
import org.ralderex.launcher.network.VoiceAuthClient
import org.ralderex.launcher.screen
import org.ralderex.launcher.security.SessionVault
import org.ralderex.launcher.stubs.GameServerStandIn
import org.ralderex.launcher.tap
import org.ralderex.launcher.texts
import org.ralderex.launcher.waitUntil
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VoiceOverlayServiceTest {
    private lateinit var server: GameServerStandIn
    /**
     * Set only by startSession, so teardown destroys a service only when one was built.
     */
    private var controller: ServiceController<VoiceOverlayService>? = null
    private val name = "Alex"

    @Before fun start() { server = GameServerStandIn().start() }
    @After fun stop() {
        controller?.destroy()
        server.close()
    }

    /** Starts voice from the Home card as a user who allows everything, and waits until it is linked. */
    private fun startSession(): VoiceOverlayService {
        val app = RuntimeEnvironment.getApplication()
        val activity = launch()
        activity.awaitHealth()
        activity.prefs.minecraftName = name
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        activity.screen.tap("گفت\u200cوگوی نزدیک\u200cبرد")
        // The tap only records the service intent, so the test builds the service from that intent
        // and runs create and startCommand itself.
        val service = Robolectric.buildService(VoiceOverlayService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).also { controller = it }.get()
        waitUntil { service.pollingHud.get() && service.voiceButton.shownState() == VoiceButton.State.Ready }
        return service
    }

    /**
     * Counts the live threads with this exact name.
     */
    private fun threads(name: String) = Thread.getAllStackTraces().keys.count { it.name == name && it.isAlive }

    private fun hudPolls() = server.requests.count { it == "POST /v1/hud/state" }

    /** Waits until at least [count] more HUD polls have been answered and shown. */
    private fun awaitPolls(count: Int) {
        val target = hudPolls() + count + 1
        waitUntil { hudPolls() >= target }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits while the main looper's clock runs a second a step, so the 2 s session watch comes round. */
    private fun waitWatching(condition: () -> Boolean) = waitUntil {
        // Each check moves the main looper's clock on one second, so delayed main-thread tasks
        // come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        condition()
    }

    /**
     * The view is drawn into a fresh bitmap, and the pixel is read at an offset from its centre.
     */
    private fun pixel(view: View, dx: Int, dy: Int): Int {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width / 2 + dx, view.height / 2 + dy)
    }

    @Test
    fun voiceSessionPlaysOtherPlayersAndSendsTheMicrophoneWhileHeld() {
        val service = startSession()
        VoiceAuthClient().openSession("bob-session", "Bob")
        val bobToken = VoiceAuthClient().pollToken("bob-session")!!.token
        // These are 480 samples, each with the little-endian value 0x0310.
        val pcm = ByteArray(960) { if (it % 2 == 0) 0x10 else 0x03 }
        // The 19-byte header is type 2, a zero UUID and sequence 0, followed by the PCM that the
        // playback listener looks for.
        val frame = ByteBuffer.allocate(19 + 960).put(2).putLong(0).putLong(0).putShort(0).put(pcm).array()
        val played = AtomicBoolean(false)
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> if (data.contentEquals(pcm)) played.set(true) }
        ShadowAudioTrack.addAudioDataListener(listener)
        DatagramSocket().use { bob ->
            val relay = InetSocketAddress("127.0.0.1", server.voicePort)
            // Type 1 plus Bob's token announces Bob to the relay before he sends frames.
            val hello = byteArrayOf(1) + bobToken.toByteArray()
            bob.send(DatagramPacket(hello, hello.size, relay))
            // The frame is sent again on every check, since a single datagram could be lost or
            // could arrive before the hello is handled.
            waitUntil { bob.send(DatagramPacket(frame, frame.size, relay)); played.get() }
        }
        // Bob's name must appear in the overlay next to the voice button.
        waitUntil { (service.voiceButton.parent as View).texts().contains("Bob") }
        ShadowAudioTrack.removeAudioDataListener(listener)

        // The fake microphone fills every read after 10 ms, so capture keeps producing frames.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(10)
                    return sizeInBytes
                }
            }
        }
        // Pressing the button switches it to Talking at once.
        service.voiceButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertEquals(VoiceButton.State.Talking, service.voiceButton.shownState())
        waitUntil { server.framesFrom(name) > 0 }
        service.voiceButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        // Releasing the button must end the microphone thread before the button returns to Ready.
        waitUntil { threads("voice-microphone") == 0 }
        assertEquals(VoiceButton.State.Ready, service.voiceButton.shownState())
    }

    @Test
    fun sessionWatchWaitsOutAMuteAndStopsTheServiceOnRevoke() {
        val service = startSession()
        awaitPolls(1)
        // The mute is set only after one answered poll, so the service starts from a Ready state.
        server.mute(name, true)
        // The HUD shows the mute before the watch runs, so no HUD answer from before the mute lands after it.
        waitUntil { service.voiceButton.shownState() == VoiceButton.State.Muted }
        // While muted the watch stops and the service is not stopped.
        waitWatching { !service.watchingSession.get() && service.voiceButton.shownState() == VoiceButton.State.Muted }
        assertFalse(shadowOf(service).isStoppedBySelf)
        server.mute(name, false)
        // After the unmute, the watch resumes and the button returns to Ready.
        waitWatching { service.watchingSession.get() && service.voiceButton.shownState() == VoiceButton.State.Ready }
        // Back from the mute, keep-alive and HUD run once each, not beside the loops still asleep.
        waitUntil { threads("voice-overlay-loop") == 2 }
        server.revoke(name)
        // Revoking the player's session makes the service stop itself.
        waitWatching { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun mapShowsTheServersTilesAroundThePlayerAndTheWorldMapWhereNoImageHoldsThem() {
        val service = startSession()
        awaitPolls(1)
        // 15 pixels right of centre is x 25 and 15 pixels up is z -5, one block per pixel from the
        // player at x 10, z 10.
        assertEquals(server.colorAt("overworld", 25f, 10f), pixel(service.mapView, 15, 0))
        assertEquals(server.colorAt("overworld", 10f, -5f), pixel(service.mapView, 0, -15))

        val client = HudStateClient()
        val token = SessionVault.voiceToken()!!
        // An image of the tiles around the start does not hold the player at x 2040: the world map does, to its edge at 2048.
        val home = client.fetch(token)!!
        server.move(name, "overworld", 2040f, 10f)
        val edge = client.fetch(token)!!
        // The state at the new position is drawn with the image built from the tiles around the
        // start.
        service.mapView.show(edge, MapSnapshotImage.fromTiles(home.mapTiles, MapBitmapCache()))
        // 15 pixels left is x 2025, which the world map covers. 15 pixels right is x 2055, past
        // its edge at 2048, so it stays transparent.
        assertEquals(0xFF5B7F5A.toInt(), pixel(service.mapView, -15, 0))
        assertEquals(Color.TRANSPARENT, pixel(service.mapView, 15, 0))
    }

    @Test
    fun laterPollsSendKnownTilesSoTheServerLeavesThemOut() {
        val service = startSession()
        awaitPolls(1)
        // Tiles the server sent again would replace the cached ones; known keys keep the same objects.
        val field = VoiceOverlayService::class.java.getDeclaredField("tiles").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") val tiles = field.get(service) as Map<String, Any>
        val first = tiles.values.toList()
        awaitPolls(2)
        val later = tiles.values.toList()
        // The first answer fills the cache with nine tiles.
        assertEquals(9, first.size)
        // Identity checks show that the later polls replaced no cached tile object.
        assertTrue(later.size == first.size && later.indices.all { later[it] === first[it] })
    }

    @Test
    fun waypointIsDrawnOnlyInItsOwnWorld() {
        val service = startSession()
        awaitPolls(1)
        val map = service.mapView
        // The long press sets the waypoint where the finger went down: 30 blocks west, 20 south of the player.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.width / 2f - 30, map.height / 2f + 20, 0))
        map.performLongClick()
        assertEquals(Color.YELLOW, pixel(map, -30, 20))
        server.move(name, "nether", 10f, 10f)
        // In the nether the same pixel, at x -20 and z 30, shows the nether map colour, not the
        // overworld waypoint.
        waitUntil { pixel(map, -30, 20) == server.colorAt("nether", -20f, 30f) }
    }

    @Test
    fun playerLeavingTheGameShowsGameNotPresent() {
        val service = startSession()
        // Taking the player out of the game changes the button, but the service keeps running.
        server.takeOut(name)
        waitUntil { service.voiceButton.shownState() == VoiceButton.State.GameNotPresent }
        assertFalse(shadowOf(service).isStoppedBySelf)
    }
}
