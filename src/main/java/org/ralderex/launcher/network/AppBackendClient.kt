/*
 * Calls the launcher's HTTP JSON API for bootstrap data, config, update status and support
 * tickets, and turns the responses into data objects through the parsing functions. Each request
 * tries the candidate base URLs in order and stops at the first one that answers with a 2xx
 * status, recording it through ServerConfig.markWorkingControlBaseUrl. The candidates are either
 * the single override or the list from ServerConfig. GET requests and JSON-returning POSTs rethrow
 * the last failure when every URL fails, while replyTicket reports failure as false.
 */
package org.ralderex.launcher.network

import android.util.Log

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import org.json.JSONObject
import org.ralderex.launcher.data.BackendBootstrap
import org.ralderex.launcher.data.LauncherConfig
import org.ralderex.launcher.data.Ticket
import org.ralderex.launcher.data.TicketMessage

class AppBackendClient(private val baseUrlOverride: String? = null) {

    fun bootstrap(sinceNotificationId: Long = 0L): BackendBootstrap {
        // Missing sections fall back rather than fail: config and health parsers accept null,
        // absent notifications become an empty list, and a missing timestamp becomes the current
        // time in seconds.
        val json = getJson("/v1/app/bootstrap?sinceNotificationId=" + sinceNotificationId)
        return BackendBootstrap(
            config = parseConfig(json.optJSONObject("config")),
            notifications = json.optJSONArray("notifications").toNotificationList(),
            health = parseHealth(json.optJSONObject("health")),
            timestamp = json.optLong("timestamp", System.currentTimeMillis() / 1000)
        )
    }

    fun config(): LauncherConfig {
        return parseConfig(getJson("/v1/app/config"))
    }

    fun updateStatus(versionCode: Int): JSONObject {
        return getJson("/v1/update?versionCode=$versionCode")
    }

    fun openTicket(deviceId: String, playerUuid: String, subject: String, message: String, priority: String = "normal"): Long {
        val body = JSONObject()
            .put("deviceId", deviceId)
            .put("playerUuid", playerUuid)
            .put("subject", subject)
            .put("message", message)
            .put("priority", priority)
        // A response without an id yields 0.
        return postJson("/v1/tickets", body).optLong("id", 0L)
    }

    fun tickets(deviceId: String): List<Ticket> {
        // Encoding keeps characters such as & or + in the device id from breaking the query
        // string.
        val encoded = URLEncoder.encode(deviceId, "UTF-8")
        return getJson("/v1/tickets?deviceId=$encoded").optJSONArray("items").toTicketList()
    }

    fun ticketMessages(ticketId: Long, deviceId: String): List<TicketMessage> {
        val encoded = URLEncoder.encode(deviceId, "UTF-8")
        return getJson("/v1/tickets/$ticketId?deviceId=$encoded").optJSONArray("messages").toTicketMessageList()
    }

    fun replyTicket(ticketId: Long, deviceId: String, message: String): Boolean {
        val body = JSONObject().put("deviceId", deviceId).put("message", message)
        return postNoBody("/v1/tickets/$ticketId", body)
    }

    // Tries each base URL in turn; the last failure is rethrown when none answers.
    private fun getJson(path: String): JSONObject {
        var lastError: Throwable? = null
        for (baseUrl in baseUrls()) {
            try {
                val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // With these timeouts, each unreachable URL can cost roughly 5.5 seconds before
                // the next candidate is tried.
                connection.connectTimeout = 2500
                connection.readTimeout = 3000
                // error() throws IllegalStateException, which the catch below records so the loop
                // moves on to the next base URL; the URL is marked as working only after a 2xx
                // status.
                if (connection.responseCode !in 200..299) error("app api response ${connection.responseCode}")
                ServerConfig.markWorkingControlBaseUrl(baseUrl)
                return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } catch (error: Throwable) {
                lastError = error
                Log.w("RaldeRexNetwork", "app api failed: $baseUrl$path", error)
            }
        }
        // lastError stays null only when baseUrls() is empty, which is the one case that reaches
        // the fallback exception.
        throw lastError ?: IllegalStateException("app api unavailable")
    }

    private fun postJson(path: String, body: JSONObject): JSONObject {
        var lastError: Throwable? = null
        for (baseUrl in baseUrls()) {
            try {
                val connection = openPost(baseUrl, path)
                // The body must be written before responseCode is read, because reading the status
                // sends the request.
                OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
                if (connection.responseCode !in 200..299) error("app api response ${connection.responseCode}")
                ServerConfig.markWorkingControlBaseUrl(baseUrl)
                return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            } catch (error: Throwable) {
                lastError = error
                Log.w("RaldeRexNetwork", "app api post failed: $baseUrl$path", error)
            }
        }
        throw lastError ?: IllegalStateException("app api unavailable")
    }

    // Returns true at the first base URL that answers with a 2xx status; failures are only logged.
    private fun postNoBody(path: String, body: JSONObject): Boolean {
        return baseUrls().any { baseUrl ->
            runCatching {
                val connection = openPost(baseUrl, path)
                try {
                    OutputStreamWriter(connection.outputStream).use { it.write(body.toString()) }
                    // Only the status is checked: the response body is never read, and the
                    // connection is disconnected in every case.
                    connection.responseCode in 200..299
                } finally {
                    connection.disconnect()
                }
            }.onFailure { error -> Log.w("RaldeRexNetwork", "app api post failed: $baseUrl$path", error) }
                .getOrDefault(false)
                .also { success ->
                    if (success) ServerConfig.markWorkingControlBaseUrl(baseUrl)
                }
        }
    }

    private fun openPost(baseUrl: String, path: String): HttpURLConnection {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 2500
        connection.readTimeout = 3000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        return connection
    }

    private fun baseUrls(): List<String> {
        return baseUrlOverride?.let { listOf(it.trimEnd('/')) } ?: ServerConfig.controlBaseUrls()
    }
}
