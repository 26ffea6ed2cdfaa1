/*
 * Keeps only tiles in the state's world at zoom 0 with positive width and height, so empty
 * footprints never reach the image.
 */
package org.ralderex.launcher.overlay

import org.ralderex.launcher.network.HudState
import org.ralderex.launcher.network.WorldMapSnapshot

internal class CachedTileWorldFilter(private val state: HudState) : (WorldMapSnapshot) -> Boolean {
    override fun invoke(tile: WorldMapSnapshot) = tile.world == state.world && tile.zoom == 0 && tile.width > 0 && tile.height > 0
}
