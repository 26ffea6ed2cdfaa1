/*
 * Orders incoming HUD tiles by squared edge distance from the player's current X and Z, so pollHud
 * merges the nearest first.
 */
package org.ralderex.launcher.overlay

import org.ralderex.launcher.network.HudState
import org.ralderex.launcher.network.WorldMapSnapshot

internal class IncomingTileDistanceComparator(
    private val state: HudState,
) : Comparator<WorldMapSnapshot> {
    override fun compare(a: WorldMapSnapshot, b: WorldMapSnapshot): Int =
        compareValues(tileDistanceSquared(a, state.x, state.z), tileDistanceSquared(b, state.x, state.z))
}
