package org.ralderex.launcher.overlay

import org.ralderex.launcher.network.HudState
import org.ralderex.launcher.network.WorldMapSnapshot

internal class CachedTileWorldFilter(private val state: HudState) : (WorldMapSnapshot) -> Boolean {
    /**
     * Keeps only zoom-zero tiles of the player's current world with nonzero width and height.
     */
    override fun invoke(it: WorldMapSnapshot) = it.world == state.world && it.zoom == 0 && it.width > 0 && it.height > 0
}
