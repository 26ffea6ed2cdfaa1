/*
 * Holds one voice speaker's names, uuid, player id and updatedAt value.
 */
package org.ralderex.launcher.network

data class VoiceSpeaker(
    val playerName: String,
    val displayName: String,
    val uuid: String,
    val playerId: Int,
    val updatedAt: Long
)
