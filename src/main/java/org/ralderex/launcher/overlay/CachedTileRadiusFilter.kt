/*
 * Keeps a tile when its squared edge distance is at most ten times its squared half-diagonal,
 * roughly 3.16 half-diagonals away.
 */
package org.ralderex.launcher.overlay

import org.ralderex.launcher.network.HudState
import org.ralderex.launcher.network.WorldMapSnapshot

internal class CachedTileRadiusFilter(private val state: HudState) : (WorldMapSnapshot) -> Boolean {
    override fun invoke(tile: WorldMapSnapshot) = tileDistanceSquared(tile, state.x, state.z) <= tileCoverageRadiusSquared(tile) * 10f
}
