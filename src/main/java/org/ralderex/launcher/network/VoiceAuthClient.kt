/*
 * Talks to a control server over HTTP to open a voice session, poll for a voice token (by session
 * ID or by player name) and refresh that token. Each public call builds its request once, then
 * tries the base URLs in order: either a single override or the list from ServerConfig. It logs
 * each failure and returns on the first usable answer, and it reports the URL that answered
 * through ServerConfig.markWorkingControlBaseUrl. A shared helper parses the JSON replies into
 * VoiceAuthResponse. Every call blocks on network I/O with 2.5-second connect and read timeouts.
 */
package org.ralderex.launcher.network

import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.ralderex.launcher.util.PlayerNameNormalizer

class VoiceAuthClient(
    private val baseUrlOverride: String? = null,
    private val launcherApiKey: String = ""
) {
    /**
     * The X-Launcher-Key header is sent only when the key has non-whitespace text, so the empty
     * default sends no header at all.
     */
    private val hasApiKey: Boolean get() = launcherApiKey.isNotBlank()

    /**
     * Returns true as soon as any base URL answers 2xx; a non-2xx status or an exception moves on
     * to the next URL, and false means none succeeded.
     */
    fun openSession(sessionId: String, playerName: String = ""): Boolean {
        val normalizedPlayerName = PlayerNameNormalizer.normalize(playerName)
        val payload = JSONObject()
            .put("sessionId", sessionId)
            .put("serverId", ServerConfig.serverId)
            .put("playerName", normalizedPlayerName)
            .toString()
        // forEach is inline, so the return inside the lambda leaves the whole method rather than
        // just skipping to the next URL.
        baseUrls().forEach { baseUrl ->
            val result = runCatching {
                val connection = openConnection(baseUrl, "/v1/launcher/session")
                try {
                    writePayload(connection, payload)
                    connection.responseCode in 200..299
                } finally {
                    connection.disconnect()
                }
            }
            result.exceptionOrNull()?.let { error -> Log.w("RaldeRexNetwork", "voice session open failed: $baseUrl", error) }
            if (result.getOrDefault(false)) {
                ServerConfig.markWorkingControlBaseUrl(baseUrl)
                return true
            }
        }
        return false
    }

    /**
     * Statuses 204, 404 and 409 mean no token yet and yield null for that URL, while other non-2xx
     * statuses throw so they get logged; either way the next URL is tried.
     */
    fun pollToken(sessionId: String): VoiceAuthResponse? {
        // The session ID is URL-encoded because it is placed straight into the query string.
        val encoded = URLEncoder.encode(sessionId, "UTF-8")
        baseUrls().forEach { baseUrl ->
            val result = runCatching {
                val connection = (URL("$baseUrl/v1/launcher/session?sessionId=$encoded").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 2500
                    readTimeout = 2500
                    if (hasApiKey) setRequestProperty("X-Launcher-Key", launcherApiKey)
                }
                try {
                    when {
                        connection.responseCode == 204 || connection.responseCode == 404 || connection.responseCode == 409 -> null
                        connection.responseCode !in 200..299 -> error("voice auth response ${connection.responseCode}")
                        else -> {
                            ServerConfig.markWorkingControlBaseUrl(baseUrl)
                            // If the body has no expiresAt, expiry falls back to 30 minutes ahead:
                            // now 1_000_000 ms gives 1_000_000 + 1_800_000 = 2_800_000.
                            connection.toVoiceAuthResponse(System.currentTimeMillis() + 30 * 60_000L)
                        }
                    }
                } finally {
                    connection.disconnect()
                }
            }
            result.exceptionOrNull()?.let { error -> Log.w("RaldeRexNetwork", "voice poll failed: $baseUrl", error) }
            // Only a non-null response ends the loop; a null from a waiting status or from the
            // parser falls through to the next URL.
            result.getOrNull()?.let { return it }
        }
        return null
    }

    /** Polls by player name instead of session ID. */
    fun pollTokenByPlayerName(playerName: String): VoiceAuthResponse? {
        val normalizedPlayerName = PlayerNameNormalizer.normalize(playerName)
        // A name that is blank after normalization returns null without sending any request.
        if (normalizedPlayerName.isBlank()) return null
        val encoded = URLEncoder.encode(normalizedPlayerName, "UTF-8")
        baseUrls().forEach { baseUrl ->
            val result = runCatching {
                val connection = (URL("$baseUrl/v1/launcher/session?playerName=$encoded").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 2500
                    readTimeout = 2500
                    if (hasApiKey) setRequestProperty("X-Launcher-Key", launcherApiKey)
                }
                try {
                    when {
                        connection.responseCode == 204 || connection.responseCode == 404 -> null
                        // A 401 is logged as a key problem and treated like no token, so the loop
                        // continues instead of throwing.
                        connection.responseCode == 401 -> {
                            Log.w("RaldeRexNetwork", "voice poll by name 401 at $baseUrl – key mismatch or not set")
                            null
                        }
                        connection.responseCode !in 200..299 -> error("voice auth by name response ${connection.responseCode}")
                        else -> {
                            ServerConfig.markWorkingControlBaseUrl(baseUrl)
                            connection.toVoiceAuthResponse(System.currentTimeMillis() + 30 * 60_000L)
                        }
                    }
                } finally {
                    connection.disconnect()
                }
            }
            result.exceptionOrNull()?.let { error -> Log.w("RaldeRexNetwork", "voice poll by name failed: $baseUrl", error) }
            result.getOrNull()?.let { return it }
        }
        return null
    }

    private fun openConnection(baseUrl: String, path: String): HttpURLConnection =
        (URL("$baseUrl$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 2500
            readTimeout = 2500
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            if (hasApiKey) setRequestProperty("X-Launcher-Key", launcherApiKey)
        }

    private fun writePayload(connection: HttpURLConnection, payload: String) {
        OutputStreamWriter(connection.outputStream).use { it.write(payload) }
    }

    /**
     * Every non-2xx status gives null rather than throwing, so only I/O and parse errors reach the
     * log; the fallback expiry here is 5 minutes instead of 30.
     */
    fun refreshToken(currentToken: String): VoiceAuthResponse? {
        val payload = JSONObject()
            .put("token", currentToken)
            .toString()
        baseUrls().forEach { baseUrl ->
            val result = runCatching {
                val connection = openConnection(baseUrl, "/v1/token/refresh")
                writePayload(connection, payload)
                try {
                    when {
                        connection.responseCode == 204 || connection.responseCode == 404 || connection.responseCode == 409 -> null
                        connection.responseCode !in 200..299 -> null
                        else -> {
                            ServerConfig.markWorkingControlBaseUrl(baseUrl)
                            connection.toVoiceAuthResponse(System.currentTimeMillis() + 5 * 60_000L)
                        }
                    }
                } finally {
                    connection.disconnect()
                }
            }
            result.exceptionOrNull()?.let { error -> Log.w("RaldeRexNetwork", "voice refresh failed: $baseUrl", error) }
            result.getOrNull()?.let { return it }
        }
        return null
    }

    /**
     * A blank token yields null unless the server marks the session inactive; a body like
     * {"active":false} still returns a response with an empty token and active false. The UUID
     * prefers "uuid" and falls back to "playerUuid", and the voice range falls back to
     * ServerConfig.voiceRangeBlocks.
     */
    private fun HttpURLConnection.toVoiceAuthResponse(defaultExpiresAt: Long): VoiceAuthResponse? {
        val body = inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(body)
        val token = json.optString("token", "")
        val revoked = !json.optBoolean("active", true)
        if (token.isBlank() && !revoked) return null
        return VoiceAuthResponse(
            token = token,
            playerName = json.optString("playerName", ""),
            playerUuid = json.optString("uuid", json.optString("playerUuid", "")),
            serverId = json.optString("serverId", ""),
            expiresAtMillis = json.optLong("expiresAt", defaultExpiresAt),
            muted = json.optBoolean("muted", false),
            voiceRangeBlocks = json.optInt("voiceRangeBlocks", ServerConfig.voiceRangeBlocks),
            active = json.optBoolean("active", true),
            voiceDisabledForCurrentServer = json.optBoolean("voiceDisabled", false)
        )
    }

    /**
     * Trailing slashes are trimmed from the override so that appending "/v1/..." does not double
     * the slash; "base/" becomes "base".
     */
    private fun baseUrls(): List<String> = baseUrlOverride?.let { listOf(it.trimEnd('/')) } ?: ServerConfig.controlBaseUrls()
}
