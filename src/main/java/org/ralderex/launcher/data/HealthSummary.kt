/*
 * Holds server health counters; each defaults to zero, so an empty instance reports zero for
 * everything.
 */
package org.ralderex.launcher.data

data class HealthSummary(
    val onlinePlayers: Int = 0,
    val voiceMutedPlayers: Int = 0,
    val recentSpeakingUsers: Int = 0,
    val openTickets: Int = 0,
    val updatedAt: Long = 0
)
