/*
 * Orders cached tiles by squared edge distance from the previous HUD position, so pollHud lists
 * the nearest keys first.
 */
package org.ralderex.launcher.overlay

import org.ralderex.launcher.network.HudState
import org.ralderex.launcher.network.WorldMapSnapshot

internal class KnownTileDistanceComparator(
    private val state: HudState,
) : Comparator<WorldMapSnapshot> {
    override fun compare(a: WorldMapSnapshot, b: WorldMapSnapshot): Int =
        compareValues(tileDistanceSquared(a, state.x, state.z), tileDistanceSquared(b, state.x, state.z))
}
