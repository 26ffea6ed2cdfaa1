/*
 * Immutable result of a voice-token request: the token, its player and server, expiry in epoch
 * milliseconds, and voice flags.
 */
package org.ralderex.launcher.network

data class VoiceAuthResponse(
    val token: String,
    val playerName: String,
    val playerUuid: String,
    val serverId: String = "",
    val expiresAtMillis: Long,
    val muted: Boolean = false,
    val voiceRangeBlocks: Int = 20,
    val active: Boolean = true,
    val voiceDisabledForCurrentServer: Boolean = false
)
