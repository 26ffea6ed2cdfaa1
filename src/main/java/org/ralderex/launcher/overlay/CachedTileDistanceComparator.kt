/*
 * Orders map snapshots by squared distance from the state's X and Z to each tile's nearest edge,
 * nearest first; pollHud uses it for cached tiles near the player.
 */
package org.ralderex.launcher.overlay

import org.ralderex.launcher.network.HudState
import org.ralderex.launcher.network.WorldMapSnapshot

internal class CachedTileDistanceComparator(
    private val state: HudState,
) : Comparator<WorldMapSnapshot> {
    override fun compare(a: WorldMapSnapshot, b: WorldMapSnapshot): Int =
        compareValues(tileDistanceSquared(a, state.x, state.z), tileDistanceSquared(b, state.x, state.z))
}
