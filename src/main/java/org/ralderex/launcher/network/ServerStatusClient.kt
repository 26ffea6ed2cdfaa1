/*
 * Checks reachability with two separate probes: an HTTP status request against the control URLs
 * and a timed UDP round trip to the game host. fetchStatus() runs them one after the other and
 * blocks the caller. With several candidate URLs this can take seconds. The ping result is passed
 * as-is, and its sign gives the first constructor argument.
 */
package org.ralderex.launcher.network

import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL

class ServerStatusClient {
    fun fetchStatus(): PlayerServerStatus {
        val connectionReady = connectionStatus()
        val pingMs = tryPing()
        return PlayerServerStatus(pingMs >= 0, connectionReady, pingMs)
    }

    private fun connectionStatus(): Boolean {
        // Stops at the first 2xx answer and records that URL in ServerConfig, so the next call
        // tries it first.
        for (baseUrl in ServerConfig.controlBaseUrls()) {
            val ok = runCatching {
                val connection = (URL("$baseUrl/v1/status").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 1_200
                    readTimeout = 1_200
                }

                // Reading responseCode sends the request. Any exception, such as a timeout, a
                // refused connection or a bad URL, is logged, and the next candidate is tried.
                val code = connection.responseCode
                connection.disconnect()
                code in 200..299
            }.getOrElse {
                Log.w("LauncherNetwork", "status failed: $baseUrl/v1/status", it)
                false
            }

            if (ok) {
                ServerConfig.markWorkingControlBaseUrl(baseUrl)
                return true
            }
        }
        return false
    }

    private fun tryPing(): Long {
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = 1_200
                val address = InetSocketAddress(ServerConfig.minecraftHost, ServerConfig.minecraftPort)
                val query = ByteArray(0)
                val answer = ByteArray(2048)

                val datagram = DatagramPacket(answer, answer.size)
                val start = System.currentTimeMillis()
                // The timer covers the send of an empty datagram through to the arrival of any
                // reply.
                socket.send(DatagramPacket(query, query.size, address))
                socket.receive(datagram)
                val elapsed = System.currentTimeMillis() - start
                // An empty reply counts as no ping. A receive that exceeds 1200 ms throws, and the
                // catch turns that into -1.
                if (datagram.length > 0) elapsed else -1L
            }
        } catch (_: Exception) {
            -1L
        }
    }
}
