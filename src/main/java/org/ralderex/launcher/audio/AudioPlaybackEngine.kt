/*
 * Mixes 16-bit little-endian mono PCM frames from several speakers into one 48 kHz mono
 * AudioTrack. play decodes each frame into a 480-sample buffer, queues it per speaker and starts
 * the mixer thread if it is not already running. Every 10 ms the mixer takes at most one frame
 * from each queue, scales and sums them, soft-limits the result and writes it to a lazily created
 * track. Queues idle for 900 ms are evicted, and after 120 empty ticks the mixer calls release and
 * exits. playStereoTest builds its own short-lived track, separate from the mixer.
 */
package org.ralderex.launcher.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt

class AudioPlaybackEngine {
    private var track: AudioTrack? = null
    /**
     * Keyed by speaker id, with blank ids sharing one queue; each queue is locked on itself while
     * its deque is touched.
     */
    private val sources = ConcurrentHashMap<String, SourceQueue>()
    /**
     * Set only after ensureTrack has created and started a track; release clears it so the next
     * write builds a new one.
     */
    private val started = AtomicBoolean(false)
    /**
     * Guards against a second mixer thread; the mixer loop runs only while this is true.
     */
    private val mixing = AtomicBoolean(false)

    fun play(frame: ByteArray) {
        play("_default", frame)
    }


    fun play(speakerId: String, frame: ByteArray) {
        if (frame.isEmpty()) return

        val pcm = decodePcm16(frame) ?: return

        val sourceKey = speakerId.ifBlank { "_unknown" }
        val source = sources.getOrPut(sourceKey) { SourceQueue() }

        synchronized(source) {
            // Drops the oldest frames so a queue holds at most six, which is 60 ms of audio at 480
            // samples per 10 ms tick.
            while (source.frames.size >= 6) {
                source.frames.removeFirst()
            }
            source.frames.addLast(pcm)
            source.lastSeenAt = System.currentTimeMillis()
            source.lastLevel = frameLevel(pcm)
        }

        // Cheap on every call, because startMixer returns at once while a mixer is already
        // running.
        startMixer()
    }

    fun playStereoTest() {
        Thread({
            val sampleRate = 48_000
            val seconds = 2
            val samples = sampleRate * seconds
            val buffer = ByteArray(samples * 4)
            var offset = 0
            for (i in 0 until samples) {
                // The first second is loud on the left and the second second loud on the right;
                // the quiet side gets a fifth of the amplitude.
                val pan = if (i < samples / 2) -1.0 else 1.0
                val tone = (sin(2.0 * Math.PI * 640.0 * i / sampleRate) * 0.32 * Short.MAX_VALUE)
                    .toInt()
                    .toShort()
                val left = if (pan < 0) tone else (tone / 5).toShort()
                val right = if (pan > 0) tone else (tone / 5).toShort()
                // Interleaved left then right, each sample low byte first, so each stereo frame
                // takes 4 bytes.
                buffer[offset++] = (left.toInt() and 0xff).toByte()
                buffer[offset++] = ((left.toInt() shr 8) and 0xff).toByte()
                buffer[offset++] = (right.toInt() and 0xff).toByte()
                buffer[offset++] = ((right.toInt() shr 8) and 0xff).toByte()
            }

            val stereoTrack = buildTrack(AudioFormat.CHANNEL_OUT_STEREO, AudioTrack.getMinBufferSize(
                sampleRate,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT
            ) * 2)
            // Stream-mode write blocks until the whole two-second buffer is queued; any exception
            // is swallowed.
            runCatching {
                stereoTrack.play()
                stereoTrack.write(buffer, 0, buffer.size)
                stereoTrack.stop()
                stereoTrack.release()
            }
        }, "voice-stereo-test").start()
    }

    /**
     * Also called from the mixer thread itself; clearing mixing ends its loop, and a later play
     * starts a fresh mixer.
     */
    fun release() {
        sources.clear()
        started.set(false)
        runCatching { track?.stop() }
        runCatching { track?.release() }
        track = null
        mixing.set(false)
    }

    private fun startMixer() {
        if (!mixing.compareAndSet(false, true)) return

        Thread({
            val frameSamples = 480
            var idleFrames = 0
            val mixed = IntArray(frameSamples)
            val output = ByteArray(frameSamples * 2)
            var nextTick = System.nanoTime()

            while (mixing.get()) {
                mixed.fill(0)
                val frames = ArrayList<ShortArray>(8)
                val now = System.currentTimeMillis()

                val iterator = sources.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    val source = entry.value
                    val frame = synchronized(source) {
                        if (source.frames.isEmpty()) null else source.frames.removeFirst()
                    }
                    if (frame != null) {
                        frames.add(frame)
                    } else if (now - source.lastSeenAt > 900L) {
                        sources.remove(entry.key, source)
                    }
                }

                if (frames.isNotEmpty()) {
                    // Scale each source by the overlap count, then soft-limit the sum.
                    val gain = (1.35f / sqrt(frames.size.toDouble()).toFloat()).coerceIn(0.42f, 1.0f)
                    for (frame in frames) {
                        for (i in 0 until frameSamples) {
                            // Every queued frame has exactly 480 samples because decodePcm16
                            // zero-pads short input.
                            mixed[i] += (frame[i] * gain).toInt()
                        }
                    }

                    var offset = 0
                    for (value in mixed) {
                        val limited = softLimit(value)
                        output[offset++] = (limited and 0xff).toByte()
                        output[offset++] = ((limited shr 8) and 0xff).toByte()
                    }

                    val audioTrack = ensureTrack(AudioFormat.CHANNEL_OUT_MONO)
                    runCatching { audioTrack?.write(output, 0, output.size) }
                    idleFrames = 0
                } else {
                    idleFrames++
                    // About 1.2 seconds of silence at 10 ms per frame.
                    if (idleFrames > 120) {
                        release()
                        break
                    }
                }

                // The schedule advances by 10 ms from the previous target so that it does not
                // drift; the thread sleeps only when more than 1 ms ahead, and if it falls over 40
                // ms behind the schedule restarts instead of racing to catch up.
                nextTick += 10_000_000L
                val sleepNs = nextTick - System.nanoTime()
                if (sleepNs > 1_000_000L) {
                    Thread.sleep(sleepNs / 1_000_000L)
                } else if (sleepNs < -40_000_000L) {
                    nextTick = System.nanoTime()
                }
            }
        }, "voice-playback-mixer").start()
    }

    private fun decodePcm16(frame: ByteArray): ShortArray? {
        // An odd trailing byte is ignored, input beyond 960 bytes is cut off, and fewer than 2
        // bytes yields null.
        val sampleCount = (frame.size / 2).coerceAtMost(480)
        if (sampleCount <= 0) return null
        val result = ShortArray(480)
        var inputOffset = 0
        for (i in 0 until sampleCount) {
            val low = frame[inputOffset].toInt() and 0xff
            // The high byte keeps its sign, so 0x00 0x80 decodes to -32768.
            val high = frame[inputOffset + 1].toInt()
            inputOffset += 2
            result[i] = (high shl 8 or low).toShort()
        }
        return result
    }

    private fun frameLevel(frame: ShortArray): Float {
        var sum = 0L
        for (sample in frame) sum += abs(sample.toInt())
        // The mean absolute sample over all 480 slots, padding included.
        return sum.toFloat() / frame.size.coerceAtLeast(1)
    }

    private fun softLimit(sample: Int): Int {
        val sign = if (sample < 0) -1 else 1
        val absolute = abs(sample)
        if (absolute <= 28_000) return sample
        val extra = absolute - 28_000
        // With integer division, 40000 gives extra 12000 and 28000 + 12000 / 3 = 32000, while
        // 100000 gives 28000 + 72000 / 16 = 32500.
        val compressed = 28_000 + extra / (1 + extra / 4_800)
        return (sign * compressed).coerceIn(-32768, 32767)
    }

    @Synchronized
    private fun ensureTrack(channelMask: Int): AudioTrack? {
        // An existing started track is returned whatever channelMask is passed.
        if (started.get() && track != null) return track
        return runCatching {
            val sampleRate = 48_000
            val minBuffer = AudioTrack.getMinBufferSize(
                sampleRate,
                channelMask,
                AudioFormat.ENCODING_PCM_16BIT
            )
            // This returns null from ensureTrack itself, not just from the runCatching block.
            if (minBuffer <= 0) return null

            val created = buildTrack(channelMask, minBuffer * 4)

            created.play()
            track = created
            started.set(true)
            created
        }.getOrNull()
    }

    private fun buildTrack(channelMask: Int, bufferSize: Int): AudioTrack {
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(48_000)
                    .setChannelMask(channelMask)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize.coerceAtLeast(4096))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    /**
     * lastSeenAt drives eviction after 900 ms without new frames.
     */
    private data class SourceQueue(
        val frames: ArrayDeque<ShortArray> = ArrayDeque(),
        var lastSeenAt: Long = 0L,
        var lastLevel: Float = 0f
    )
}
