/*
 * Holds the process-wide connection settings for the game, voice and control endpoints. They start
 * from built-in defaults and the build-time backend URL. apply() overwrites them from
 * server-supplied values, but keeps the previous value when a host is blank or a wildcard, when
 * the name is blank, or when a map axis is not increasing. controlBaseUrls() gives the ordered
 * candidates that ServerStatusClient probes, and markWorkingControlBaseUrl() puts the one that
 * answered first for later probes. The setters are private, so every change goes through these
 * methods.
 */
package org.ralderex.launcher.network

import java.net.URI
import org.ralderex.launcher.BuildConfig

object ServerConfig {
    private const val fallbackControlBaseUrl = "http://play.game-server.example:19181"
    private const val fallbackControlPort = 19181
    /**
     * The build-time URL is used unless it is blank, in which case the fallback URL takes its
     * place.
     */
    private val configuredControlBaseUrl =
        BuildConfig.BACKEND_BASE_URL.ifBlank { fallbackControlBaseUrl }

    var minecraftHost: String = "play.game-server.example"
        private set
    var minecraftPort: Int = 19132
        private set
    var voiceHost: String = "play.game-server.example"
        private set
    var voicePort: Int = 19180
        private set
    var voiceControlBaseUrl: String = configuredControlBaseUrl
        private set
    var voiceControlPort: Int = toPort(configuredControlBaseUrl)
        private set
    var serverName: String = ""
        private set
    var serverId: String = "survival-1"
        private set
    var voiceRangeBlocks: Int = 20
        private set
    // Map tile source; blank when none is configured.
    var mapTilesUrl: String = ""
        private set
    // Map bounds in block coordinates; only replaced when max > min.
    var mapMinX: Float = -3000f
        private set
    var mapMaxX: Float = 3000f
        private set
    var mapMinZ: Float = -3000f
        private set
    var mapMaxZ: Float = 3000f
        private set

    /**
     * The map arguments default to the current values, so callers that omit them keep the existing
     * map settings; ports and serverId are stored without checks.
     */
    fun apply(
        minecraftHost: String,
        minecraftPort: Int,
        voiceHost: String,
        voicePort: Int,
        serverName: String,
        serverId: String,
        voiceRangeBlocks: Int,
        mapTilesUrl: String = ServerConfig.mapTilesUrl,
        mapMinX: Float = ServerConfig.mapMinX,
        mapMaxX: Float = ServerConfig.mapMaxX,
        mapMinZ: Float = ServerConfig.mapMinZ,
        mapMaxZ: Float = ServerConfig.mapMaxZ,
    ) {
        this.minecraftHost = minecraftHost.sanitizedHost(this.minecraftHost)
        this.minecraftPort = minecraftPort
        this.voiceHost = voiceHost.sanitizedHost(this.voiceHost)
        this.voicePort = voicePort
        this.serverName = serverName.ifBlank { this.serverName }
        this.serverId = serverId
        // Clamped into 1..20, so 0 becomes 1 and 50 becomes 20.
        this.voiceRangeBlocks = voiceRangeBlocks.coerceIn(1, 20)
        this.mapTilesUrl = mapTilesUrl.trim()
        // X and Z are checked separately; min 100 with max 100 fails the test, so both old X
        // bounds stay.
        if (mapMaxX > mapMinX) {
            this.mapMinX = mapMinX
            this.mapMaxX = mapMaxX
        }
        if (mapMaxZ > mapMinZ) {
            this.mapMinZ = mapMinZ
            this.mapMaxZ = mapMaxZ
        }
    }

    /**
     * Listed in probe order. Before any success the first two entries are the same string, and
     * with a blank build URL the first three are, so distinct() can leave as few as two entries.
     */
    fun controlBaseUrls(): List<String> = listOf(
        voiceControlBaseUrl,
        configuredControlBaseUrl,
        fallbackControlBaseUrl,
        "http://10.0.2.2:$fallbackControlPort",
    ).distinct()

    fun markWorkingControlBaseUrl(baseUrl: String) {
        // Ignoring blanks keeps the last working URL in place.
        if (baseUrl.isBlank()) return
        voiceControlBaseUrl = baseUrl
        voiceControlPort = toPort(baseUrl)
    }

    // 0.0.0.0 is not a valid remote destination, so treat it (and its IPv6 /
    // bracketed forms) as "no usable host" and keep the previous/default host.
    private fun String.sanitizedHost(fallback: String): String {
        val candidate = trim()
        return if (candidate.isBlank() || candidate == "0.0.0.0" || candidate == "::" || candidate == "[::]") {
            fallback
        } else {
            candidate
        }
    }

    /**
     * A malformed URI throws, and runCatching turns that into the fallback port.
     */
    private fun toPort(value: String): Int = runCatching { URI(value).port.takeIf { it > 0 } ?: fallbackControlPort }
        .getOrDefault(fallbackControlPort)
}
