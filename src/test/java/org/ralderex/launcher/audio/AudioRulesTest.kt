/*
 * Tests the mixing rules of AudioPlaybackEngine and the packet framing of VoiceUdpClient. In mix,
 * a Tap blocks the mixer thread inside its first AudioTrack write. Every play made while the mixer
 * is blocked is queued, and the gate is then released so the first sample of each later write can
 * be collected. The framing test binds a local DatagramSocket as the relay and reads the client's
 * packets byte by byte.
 */
package org.ralderex.launcher.audio

import android.media.AudioFormat
import android.media.AudioTrack
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.ralderex.launcher.security.SessionVault
import org.ralderex.launcher.waitUntil
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioTrack

/** Records the first sample of each write and holds the mixer in its first write until [gate] opens. */
private class Tap : ShadowAudioTrack.OnAudioDataWrittenListener {
    /**
     * The mixer thread appends to this list while the test thread reads it, so the list must be
     * safe for concurrent access.
     */
    val heard = CopyOnWriteArrayList<Int>()
    val gate = CountDownLatch(1)
    override fun onAudioDataWritten(track: AudioTrack, data: ByteArray, format: AudioFormat) {
        // This reads the first 16-bit little-endian sample. The low byte is masked and the high
        // byte keeps its sign. For example, bytes E8 03 give 232 + 768 = 1000.
        heard += (data[0].toInt() and 0xff) or (data[1].toInt() shl 8)
        // Only the first write waits here. After countDown every await returns at once, and the
        // five-second limit bounds a stuck test.
        gate.await(5, TimeUnit.SECONDS)
    }
}

@RunWith(RobolectricTestRunner::class)
class AudioRulesTest {
    /**
     * This makes 960 bytes, or 480 samples, each equal to v, with the low byte at even indexes and
     * the high byte at odd indexes.
     */
    private fun pcm(v: Int) = ByteArray(960) { (if (it % 2 == 0) v else v shr 8).toByte() }

    /** Plays [first] for "a", then [more] while the mixer is held in that first write. */
    private fun mix(first: Int, outputs: Int, more: AudioPlaybackEngine.() -> Unit): List<Int> {
        val tap = Tap().also(ShadowAudioTrack::addAudioDataListener)
        val engine = AudioPlaybackEngine()
        engine.play("a", pcm(first))
        // The later plays must queue behind a mixer that is already blocked, so the test waits
        // until the first write has arrived.
        waitUntil { tap.heard.size == 1 }
        engine.more()
        tap.gate.countDown()
        waitUntil { tap.heard.size >= outputs }
        engine.release()
        return tap.heard
    }

    @Test
    fun aSpeakerKeepsOnlyItsSixNewestFrames() {
        // Frame 1 is already playing, and frames 2 to 9 are queued for the same speaker. Only the
        // six newest, 4 to 9, are written after it.
        assertEquals(listOf(1, 4, 5, 6, 7, 8, 9), mix(1, 7) { for (v in 2..9) play("a", pcm(v)) })
    }

    @Test
    fun speakersAreSummedWithTheOverlapGainAndOneByteFramesIgnored() {
        val heard = mix(1000, 2) {
            play("a", pcm(1000))
            play("b", pcm(2000))
            play("c", byteArrayOf(9))
        }
        // The two speakers are mixed into one write: 1000 is scaled to 954 and 2000 to 1909 before
        // summing. Speaker c's one-byte frame adds nothing, so only two writes occur.
        assertEquals(listOf(1000, 954 + 1909), heard)
    }

    @Test
    fun framesCarryTypeUuidAndAWrappingSequenceWithinTheSizeLimit() {
        val uuid = UUID.randomUUID()
        SessionVault.init(RuntimeEnvironment.getApplication())
        SessionVault.saveVoiceSession("tok", uuid.toString(), System.currentTimeMillis() + 600_000)
        // The expected header is type byte 2 followed by the 16-byte big-endian UUID of the voice
        // session saved in SessionVault.
        val head = byteArrayOf(2) + ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { relay ->
            fun next(): ByteArray {
                while (true) {
                    val packet = DatagramPacket(ByteArray(5000), 5000)
                    relay.receive(packet)
                    // Packets whose first byte is not 2 are skipped, and only the received length
                    // is kept.
                    if (packet.data[0] == head[0]) return packet.data.copyOf(packet.length)
                }
            }
            relay.soTimeout = 3000
            val client = VoiceUdpClient("127.0.0.1", relay.localPort)
            assertTrue(client.connect())
            client.sendOpusFrame(byteArrayOf(7, 8, 9))
            // Two sequence bytes follow the header, starting at 0, and then the payload comes.
            assertArrayEquals(head + byteArrayOf(0, 0, 7, 8, 9), next())
            // With 17 header bytes and 2 sequence bytes, 4,078 bytes of payload make 4,097 and
            // 4,077 make 4,096. The first frame is not received, and the second one carries
            // sequence 1, so the frame over the limit took no sequence number.
            client.sendOpusFrame(ByteArray(4078))
            client.sendOpusFrame(ByteArray(4077))
            assertEquals(listOf(4096, 0, 1), next().let { listOf(it.size, it[17].toInt(), it[18].toInt()) })
            // Sequences 0 and 1 are used, so these 65,533 speaking-stopped packets use 2 to
            // 65,534.
            repeat(0xFFFF - 2) { client.sendSpeakingStopped() }
            relay.soTimeout = 300
            // Drains those packets until a receive times out after 300 ms. runCatching swallows
            // the timeout exception.
            runCatching { while (true) relay.receive(DatagramPacket(ByteArray(64), 64)) }
            relay.soTimeout = 3000
            client.sendSpeakingStopped()
            // The next speaking-stopped packet has no payload and carries sequence 0xFFFF.
            assertArrayEquals(head + byteArrayOf(-1, -1), next())
            client.sendOpusFrame(byteArrayOf(5))
            // After 0xFFFF the sequence wraps back to 0.
            assertArrayEquals(head + byteArrayOf(0, 0, 5), next())
            client.close()
        }
    }
}
