/*
 * Sends and receives Opus voice frames over UDP, to a host and port taken from the overrides or
 * else from ServerConfig. connect opens the socket, sends a hello packet (type byte 1 followed by
 * the session voice token in UTF-8) and starts a background receiver thread. Each later frame
 * carries the player UUID and a wrapping sequence number. Caller threads and the receiver share
 * the socket, the flags and the sequence, and sends are serialized on sendLock. close stops the
 * receiver by clearing its flag and closing the socket.
 */
package org.ralderex.launcher.audio

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.ralderex.launcher.network.ServerConfig
import org.ralderex.launcher.security.SessionVault

class VoiceUdpClient(
    private val hostOverride: String? = null,
    private val portOverride: Int? = null,
    private val onIncomingFrame: (speakerId: String, opusFrame: ByteArray) -> Unit = { _, _ -> }
) {
    // Resolved on first use, which happens inside connect's runCatching, so a failed lookup makes
    // connect return false.
    private val address by lazy { InetAddress.getByName(hostOverride ?: ServerConfig.voiceHost) }
    private val port: Int
        get() = portOverride ?: ServerConfig.voicePort

    private var socket: DatagramSocket? = null
    private val connected = AtomicBoolean(false)
    private val receiving = AtomicBoolean(false)
    private var sequence = 0.toShort()
    private val playerUuid = ByteArray(16)
    private var lastHelloAt = 0L
    private val maxPacketBytes = 4096
    private val sendLock = Any()

    fun connect(): Boolean {
        // A repeat call on a live socket only re-sends the hello, bypassing the 5 s throttle.
        if (connected.get() && socket != null) {
            keepAlive(force = true)
            return true
        }
        val token = SessionVault.voiceToken() ?: return false
        val uuid = SessionVault.playerUuid() ?: return false
        setPlayerUuid(uuid)

        return runCatching {
            val ds = DatagramSocket()
            socket = ds
            // The 1 s timeout makes the receiver loop wake regularly, so it rechecks its flag soon
            // after close.
            ds.soTimeout = 1000
            sendHello(token)
            connected.set(true)
            startReceiver()
        }.fold(
            onSuccess = { true },
            onFailure = {
                close()
                false
            }
        )
    }

    fun sendOpusFrame(frame: ByteArray) {
        sendOpusFrame(frame, frame.size)
    }

    fun sendOpusFrame(frame: ByteArray, length: Int) {
        val ds = socket ?: return
        // Bad frames are dropped silently: the 19-byte header plus the payload must fit in 4096
        // bytes, so 4077 payload bytes is the largest frame accepted.
        if (length <= 0 || length > frame.size || 19 + length > maxPacketBytes) {
            return
        }
        // Sends a hello first if at least 5 s have passed since the last one.
        keepAlive()
        synchronized(sendLock) {
            // Layout: type byte, 16-byte player UUID, 2-byte big-endian sequence, then the Opus payload.
            val packet = ByteArray(19 + length)
            packet[0] = 2
            System.arraycopy(playerUuid, 0, packet, 1, playerUuid.size)
            val seq = sequence
            // Advances modulo 65536, so 0xFFFF wraps to 0; the value from before the increment is
            // the one sent.
            sequence = ((seq.toInt() + 1) and 0xFFFF).toShort()
            packet[17] = ((seq.toInt() ushr 8) and 0xFF).toByte()
            packet[18] = (seq.toInt() and 0xFF).toByte()
            System.arraycopy(frame, 0, packet, 19, length)
            runCatching {
                ds.send(
                    DatagramPacket(
                        packet,
                        packet.size,
                        address,
                        port
                    )
                )
            }
        }
    }

    fun sendSpeakingStopped() {
        val ds = socket ?: return
        synchronized(sendLock) {
            // Header only, with no payload; this client's own receiver skips packets of 19 bytes
            // or fewer.
            val packet = ByteArray(19)
            packet[0] = 2
            System.arraycopy(playerUuid, 0, packet, 1, playerUuid.size)
            val seq = sequence
            sequence = ((seq.toInt() + 1) and 0xFFFF).toShort()
            packet[17] = ((seq.toInt() ushr 8) and 0xFF).toByte()
            packet[18] = (seq.toInt() and 0xFF).toByte()
            runCatching {
                ds.send(
                    DatagramPacket(
                        packet,
                        packet.size,
                        address,
                        port
                    )
                )
            }
        }
    }

    fun keepAlive(force: Boolean = false) {
        val token = SessionVault.voiceToken() ?: return
        val now = System.currentTimeMillis()
        // Without force, hellos are limited to one per 5 s.
        if (!force && now - lastHelloAt < 5_000L) return
        runCatching { sendHello(token) }
    }

    fun close() {
        // Clearing the flag first makes the receiver exit once closing the socket unblocks its
        // pending receive.
        receiving.set(false)
        socket?.close()
        socket = null
        connected.set(false)
    }

    fun setPlayerUuid(uuid: UUID) {
        // Writes the UUID big-endian into the 16-byte array that every outgoing voice header
        // copies.
        val bb = ByteBuffer.wrap(playerUuid)
        bb.putLong(uuid.mostSignificantBits)
        bb.putLong(uuid.leastSignificantBits)
    }

    private fun startReceiver() {
        // Stops a second receiver thread from starting while one is already running.
        if (!receiving.compareAndSet(false, true)) return
        Thread({
            // One buffer is reused for every packet, so the payload is copied before the callback
            // gets it.
            val buf = ByteArray(maxPacketBytes)
            while (receiving.get()) {
                val ds = socket ?: break
                val pkt = DatagramPacket(buf, buf.size)
                val result = runCatching {
                    ds.receive(pkt)
                    pkt.length
                }
                // Timeouts while connected are retried with a length of 0; a failure after close
                // ends the loop.
                if (result.isFailure && !connected.get()) break
                val len = result.getOrElse { 0 }
                if (len <= 19) continue
                if (buf[0].toInt() != 2) continue
                val speakerId = speakerId(buf)
                val frame = buf.copyOfRange(19, len)
                // Runs on the voice-udp-recv thread, not on the caller's thread.
                onIncomingFrame(speakerId, frame)
            }
        }, "voice-udp-recv").start()
    }

    private fun speakerId(packet: ByteArray): String {
        return runCatching {
            val bb = ByteBuffer.wrap(packet, 1, 16)
            UUID(bb.long, bb.long).toString()
        }.getOrDefault("_unknown")
    }

    private fun sendHello(token: String) {
        val ds = socket ?: return
        val pkt = byteArrayOf(1) + token.toByteArray(Charsets.UTF_8)
        ds.send(
            DatagramPacket(
                pkt,
                pkt.size,
                address,
                port
            )
        )
        // Updated only after the send returns, so a failed hello leaves the throttle open for the
        // next keepAlive.
        lastHelloAt = System.currentTimeMillis()
    }
}
