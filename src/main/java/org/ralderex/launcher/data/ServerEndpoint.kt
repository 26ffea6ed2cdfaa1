/*
 * Describes where the game and voice servers listen, plus a maintenance flag and its text.
 */
package org.ralderex.launcher.data

/**
 * Defaults put game and voice on one host, on ports 19132 and 19180, with a 20-block voice range.
 */
data class ServerEndpoint(
    val minecraftHost: String = "play.blockhaven.example",
    val minecraftPort: Int = 19132,
    val voiceHost: String = "play.blockhaven.example",
    val voicePort: Int = 19180,
    val serverId: String = "survival-1",
    val voiceRangeBlocks: Int = 20,
    val maintenanceMode: Boolean = false,
    val maintenanceText: String = ""
)
