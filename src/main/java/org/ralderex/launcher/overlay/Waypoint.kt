/*
 * Holds a world name with X and Z coordinates; equal fields compare equal.
 */
package org.ralderex.launcher.overlay

internal data class Waypoint(
    val world: String,
    val worldX: Float,
    val worldZ: Float,
)
