/*
 * Fetches the player's HUD state by posting a JSON payload to one control server after another and
 * returning the first state that parses. fetch builds the payload once and tries each base URL in
 * order. A 2xx body is turned into a HudState, including decoded map snapshots and speaker lists.
 * Failures and non-2xx codes are logged and the next URL is tried. A 204 or 404 moves on to the
 * next URL without logging.
 */
package org.ralderex.launcher.network

import android.util.Base64
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * When baseUrlOverride is given, it replaces the configured URL list with that single URL.
 */
class HudStateClient(private val baseUrlOverride: String? = null) {
    fun fetch(
        token: String,
        knownMapTiles: List<String> = emptyList(),
        hasMapSnapshot: Boolean = false
    ): HudState? {
        // A blank token returns null before any network call is made.
        if (token.isBlank()) return null
        val payloadJson = JSONObject()
            .put("token", token)
            .put("hasMapSnapshot", hasMapSnapshot)
        if (knownMapTiles.isNotEmpty()) {
            // Only the first 196 known tile keys are sent; the rest are dropped.
            payloadJson.put("knownMapTiles", JSONArray(knownMapTiles.take(196)))
        }
        val payload = payloadJson.toString()

        // URLs are tried in order, and the first parsed state returns from fetch at once.
        baseUrls().forEach { baseUrl ->
            val result = runCatching {
                val connection = URL("$baseUrl/v1/hud/state").openConnection() as HttpURLConnection
                try {
                    connection.apply {
                        requestMethod = "POST"
                        connectTimeout = 2_000
                        readTimeout = 6_000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                    }
                    // Closing the writer flushes the whole payload before responseCode is read.
                    OutputStreamWriter(connection.outputStream).use { it.write(payload) }
                    // 204 and 404 mean this server has no HUD state; try the next one.
                    if (connection.responseCode == HttpURLConnection.HTTP_NO_CONTENT ||
                        connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND
                    ) {
                        null
                    } else if (connection.responseCode !in 200..299) {
                        error("hud state ${connection.responseCode}")
                    } else {
                        // The URL is marked as working before the body is parsed, so a body that
                        // then fails to parse leaves it marked while the loop moves on.
                        ServerConfig.markWorkingControlBaseUrl(baseUrl)
                        val json = connection.inputStream.bufferedReader(Charsets.UTF_8).use {
                            JSONObject(it.readText())
                        }
                        json.toHudState()
                    }
                } finally {
                    // This runs on every outcome, including thrown errors, so each connection is
                    // released.
                    connection.disconnect()
                }
            }
            result.onFailure { Log.w("RaldeRexNetwork", "hud state failed: $baseUrl", it) }
            // A null result, from a 204, a 404 or a caught failure, falls through to the next URL.
            result.getOrNull()?.let { return it }
        }
        // Reached only when no URL produced a state.
        return null
    }

    private fun JSONObject.toHudState(): HudState {
        // mapTile takes precedence over mapSnapshot for the single snapshot field, and both also
        // serve as fallbacks for mapTiles.
        val mapTile = optJSONObject("mapTile")?.toWorldMapSnapshot()
        val mapSnapshot = optJSONObject("mapSnapshot")?.toWorldMapSnapshot()
        return HudState(
            playerName = optString("playerName", ""),
            displayName = optString("displayName", optString("playerName", "")),
            uuid = optString("uuid", ""),
            serverId = optString("serverId", ""),
            world = optString("world", ""),
            x = optDouble("x", 0.0).toFloat(),
            y = optDouble("y", 0.0).toFloat(),
            z = optDouble("z", 0.0).toFloat(),
            yaw = optDouble("yaw", 0.0).toFloat(),
            pitch = optDouble("pitch", 0.0).toFloat(),
            safeZone = optBoolean("safeZone", false),
            playerId = optInt("playerId", 0),
            muted = optBoolean("muted", false),
            voiceDisabled = optBoolean("voiceDisabled", false),
            mapSnapshot = mapTile ?: mapSnapshot,
            mapTiles = toWorldMapSnapshots(optJSONArray("mapTiles"), mapTile, mapSnapshot),
            speakers = optJSONArray("speakers").toVoiceSpeakers(),
            timestamp = optLong("timestamp", System.currentTimeMillis())
        )
    }

    private fun JSONObject.toWorldMapSnapshot(): WorldMapSnapshot? {
        val rgbBase64 = optString("rgb", "")
        val width = optInt("width", 0)
        val height = optInt("height", 0)
        // Missing pixel data or a non-positive width or height gives no snapshot.
        if (rgbBase64.isBlank() || width <= 0 || height <= 0) return null
        // Three bytes (RGB) per pixel are required.
        val requiredBytes = width.toLong() * height.toLong() * 3L
        if (requiredBytes > Int.MAX_VALUE) return null
        // Malformed Base64 gives null instead of throwing.
        val encoded = runCatching { Base64.decode(rgbBase64, Base64.DEFAULT) }.getOrNull() ?: return null
        val rgb = if (optString("encoding", "") == "gzip-rgb") {
            runCatching {
                // Decompression stops at requiredBytes, so a 256×256 tile reads at most 196,608
                // bytes, whatever the stream holds.
                GZIPInputStream(ByteArrayInputStream(encoded)).use { readAtMost(it, requiredBytes.toInt()) }
            }.getOrNull() ?: return null
        } else {
            // Any other encoding is taken as raw RGB, and bytes beyond requiredBytes are kept.
            encoded
        }
        // Too little data is rejected; for example, a 10×10 map needs 300 bytes.
        if (rgb.size.toLong() < requiredBytes) return null
        return WorldMapSnapshot(
            server = optString("server", ""),
            world = optString("world", ""),
            zoom = optInt("zoom", 0),
            tileX = if (has("tileX")) optInt("tileX") else null,
            tileZ = if (has("tileZ")) optInt("tileZ") else null,
            centerX = optDouble("centerX", 0.0).toFloat(),
            centerZ = optDouble("centerZ", 0.0).toFloat(),
            blocksPerPixel = optDouble("blocksPerPixel", 1.0).toFloat().coerceAtLeast(1f),
            width = width,
            height = height,
            rgb = rgb,
            version = optLong("version", optLong("timestamp", 0L)),
            timestamp = optLong("timestamp", 0L)
        )
    }

    /**
     * Returns fewer than limit bytes if the stream ends early, which the caller then rejects as
     * too short.
     */
    private fun readAtMost(input: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var remaining = limit
        while (remaining > 0) {
            // Each read asks for no more than remains, so the total never exceeds limit.
            val read = input.read(buffer, 0, minOf(buffer.size, remaining))
            if (read < 0) break
            out.write(buffer, 0, read)
            remaining -= read
        }
        return out.toByteArray()
    }

    private fun toWorldMapSnapshots(
        array: JSONArray?,
        vararg fallback: WorldMapSnapshot?
    ): List<WorldMapSnapshot> {
        val result = ArrayList<WorldMapSnapshot>()
        array?.let {
            for (index in 0 until it.length()) {
                // Entries that are not objects or that fail to decode are skipped.
                val snapshot = it.optJSONObject(index)?.toWorldMapSnapshot() ?: continue
                result.add(snapshot)
            }
        }
        // Fallback snapshots are added only when no tile with the same key is present.
        fallback.filterNotNull().forEach { snapshot ->
            if (result.none { it.tileKey() == snapshot.tileKey() }) {
                result.add(snapshot)
            }
        }
        return result
    }

    private fun JSONArray?.toVoiceSpeakers(): List<VoiceSpeaker> {
        if (this == null) return emptyList()
        return buildList(length()) {
            for (index in 0 until length()) {
                val json = optJSONObject(index) ?: continue
                // A missing "speaking" flag counts as speaking; only an explicit false skips the
                // entry.
                if (!json.optBoolean("speaking", true)) continue
                val uuid = json.optString("uuid", "")
                if (uuid.isBlank()) continue
                add(
                    VoiceSpeaker(
                        playerName = json.optString("playerName", ""),
                        displayName = json.optString("displayName", json.optString("playerName", "")),
                        uuid = uuid,
                        playerId = json.optInt("playerId", 0).takeIf { it > 0 }
                            ?: parseTrailingId(json.optString("displayName", "")),
                        updatedAt = json.optLong("updatedAt", 0L)
                    )
                )
            }
        }
    }

    /**
     * Trailing slashes are trimmed so "/v1/hud/state" joins cleanly.
     */
    private fun baseUrls(): List<String> =
        baseUrlOverride?.let { listOf(it.trimEnd('/')) } ?: ServerConfig.controlBaseUrls()
}
