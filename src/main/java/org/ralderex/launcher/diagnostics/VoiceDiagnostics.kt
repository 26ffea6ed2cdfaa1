/*
 * Runs a one-shot voice readiness check and packs the outcome into a DiagnosticsResult. It looks
 * for a microphone-type input device and checks the record permission, then checks whether a
 * recorder buffer size can be computed. It probes the control server over HTTP and the voice
 * server over UDP, and builds a localized summary string from the results. The network probes
 * block for up to their timeouts. The HTTP probe also reports the first responding control URL
 * back to ServerConfig as a side effect.
 */
package org.ralderex.launcher.diagnostics

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.ralderex.launcher.network.ServerConfig

class VoiceDiagnostics(private val context: Context) {
    fun run(): DiagnosticsResult {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
        // Takes the first built-in mic, wired headset or USB headset in the order the system lists
        // them. Any other input type leaves this null.
        val preferred = devices.firstOrNull {
            it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC ||
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                it.type == AudioDeviceInfo.TYPE_USB_HEADSET
        }
        val microphoneDetected = preferred != null
        val microphonePermission = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // The && short-circuits, so the recorder probe only runs once the permission is granted.
        val recorderProbe = microphonePermission && canCreateRecorder()
        val connectionReady = pingConnection()
        val voiceReachable = pingVoice()
        val inputName = preferred?.productName?.toString() ?: "نامشخص"
        val summary = buildString {
            append(if (recorderProbe) "میکروفون آماده است" else "میکروفون نیاز به مجوز یا بررسی دارد")
            append(" · ")
            append(if (connectionReady) "اتصال بازی آماده است" else "اتصال بازی فعلاً کامل نیست")
            append(" · ")
            append(if (voiceReachable) "گفت\u200cوگوی نزدیک\u200cبرد آماده است" else "گفت\u200cوگوی نزدیک\u200cبرد نیاز به تست دوباره دارد")
            append(" · برد صدا ")
            // Caps the shown range at 20 blocks. For example, a configured 32 prints as 20, while
            // 12 stays 12.
            append(ServerConfig.voiceRangeBlocks.coerceAtMost(20))
            append(" بلاک")
        }
        // The first field is true only when a matching device was found and the recorder probe
        // passed.
        return DiagnosticsResult(microphoneDetected && recorderProbe, microphonePermission, android.provider.Settings.canDrawOverlays(context), connectionReady, voiceReachable, inputName, summary)
    }

    private fun canCreateRecorder(): Boolean {
        return runCatching {
            // Only queries the minimum buffer size for 48 kHz mono 16-bit PCM and never opens a
            // recorder. Error codes are negative, so > 0 means the format is supported.
            val minBuffer = android.media.AudioRecord.getMinBufferSize(48000, android.media.AudioFormat.CHANNEL_IN_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT)
            minBuffer > 0
        }.getOrDefault(false)
    }

    // Sends probe byte 3 and expects the voice server to answer with 4.
    private fun pingVoice(): Boolean {
        return runCatching {
            // With the 900 ms receive timeout, a silent server makes receive throw, and
            // runCatching turns that into false. The socket is closed either way.
            DatagramSocket().use { socket ->
                socket.soTimeout = 900
                val address = InetAddress.getByName(ServerConfig.voiceHost)
                val request = byteArrayOf(3)
                socket.send(DatagramPacket(request, request.size, address, ServerConfig.voicePort))
                // A longer reply is cut to four bytes, and only the first byte is compared.
                val response = DatagramPacket(ByteArray(4), 4)
                socket.receive(response)
                response.length > 0 && response.data[0] == 4.toByte()
            }
        }.getOrDefault(false)
    }

    private fun pingConnection(): Boolean {
        // any stops at the first base URL that answers 2xx, so later URLs are not tried after a
        // success.
        return ServerConfig.controlBaseUrls().any { baseUrl ->
            val ok = runCatching {
                val connection = URL("$baseUrl/v1/status").openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 1200
                connection.readTimeout = 1200
                // Reading responseCode sends the request. If it throws, disconnect is skipped, the
                // failure is logged and this URL counts as not ready.
                val code = connection.responseCode
                connection.disconnect()
                code in 200..299
            }.onFailure {
                Log.w("RaldeRexNetwork", "diagnostics failed: $baseUrl/v1/status", it)
            }.getOrDefault(false)
            if (ok) {
                // Passes the responding base URL to ServerConfig.
                ServerConfig.markWorkingControlBaseUrl(baseUrl)
            }
            ok
        }
    }
}
