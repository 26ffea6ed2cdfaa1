/*
 * Bundles one player's identity, position, view angles, voice flags, map snapshot and tiles,
 * speakers and a timestamp into a single value.
 */
package org.ralderex.launcher.network

/**
 * Every property is a val, so changes go through copy, and equality compares all fields.
 */
data class HudState(
    val playerName: String,
    val displayName: String,
    val uuid: String,
    val serverId: String,
    val world: String,
    val x: Float,
    val y: Float,
    val z: Float,
    val yaw: Float,
    val pitch: Float,
    val safeZone: Boolean,
    val playerId: Int,
    val muted: Boolean,
    val voiceDisabled: Boolean,
    val mapSnapshot: WorldMapSnapshot?,
    val mapTiles: List<WorldMapSnapshot>,
    val speakers: List<VoiceSpeaker>,
    val timestamp: Long
)
