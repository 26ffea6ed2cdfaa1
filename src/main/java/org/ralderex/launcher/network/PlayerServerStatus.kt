/*
 * Holds whether the player is online, whether the connection is ready, and the ping in
 * milliseconds.
 */
package org.ralderex.launcher.network

data class PlayerServerStatus(
    val online: Boolean,
    val connectionReady: Boolean,
    val pingMs: Long
)
