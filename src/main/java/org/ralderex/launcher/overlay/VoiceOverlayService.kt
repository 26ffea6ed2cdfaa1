package org.ralderex.launcher.overlay

import kotlin.math.abs
import org.ralderex.launcher.network.WorldMapSnapshot

internal fun tileDistanceSquared(tile: WorldMapSnapshot, worldX: Float, worldZ: Float): Float {
    val halfWidth = tile.width * tile.blocksPerPixel / 2f
    val halfHeight = tile.height * tile.blocksPerPixel / 2f
    // Distance outside the tile's half extent, zero inside; e.g. tile 128 px at 2 blocks/px spans
    // 128 blocks each side.
    val dx = (abs(worldX - tile.centerX) - halfWidth).coerceAtLeast(0f)
    val dz = (abs(worldZ - tile.centerZ) - halfHeight).coerceAtLeast(0f)
    return dx * dx + dz * dz
}

internal fun tileCoverageRadiusSquared(tile: WorldMapSnapshot): Float {
    val halfWidth = tile.width * tile.blocksPerPixel / 2f
    val halfHeight = tile.height * tile.blocksPerPixel / 2f
    // Squared half-diagonal; a 128-by-128 tile at 2 blocks/px gives 128² + 128² = 32768.
    return halfWidth * halfWidth + halfHeight * halfHeight
}

/**
 * Adds half a turn, so yaw 0 maps to 180 degrees.
 */
internal fun playerYawToMapRotation(yaw: Float): Float = yaw + 180f
