/*
 * Turns world-map snapshots, which carry packed RGB bytes, into Android bitmaps tied to the
 * world-coordinate bounds they cover. A single snapshot is decoded directly, while a list of tiles
 * is decoded tile by tile (reusing a caller-owned bitmap cache) and painted onto one composite
 * canvas. The resulting image remembers which tiles and timestamps built it, so callers can check
 * with matches or matchesTiles whether it is still current before rebuilding.
 */
package org.ralderex.launcher.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import org.ralderex.launcher.network.WorldMapSnapshot
import kotlin.math.ceil
import kotlin.math.roundToInt

internal class MapSnapshotImage private constructor(
    val source: WorldMapSnapshot,
    val bitmap: Bitmap,
    private val tileKeys: Set<String> = emptySet(),
    private val tileTimestampHash: Long = 0L
) {
    /**
     * Bounds span half the pixel extent times blocksPerPixel on each side of the center, e.g.
     * centerX 100, width 256, blocksPerPixel 2 gives -156 to 356.
     */
    val minWorldX = source.centerX - (source.width * source.blocksPerPixel / 2f)
    val maxWorldX = source.centerX + (source.width * source.blocksPerPixel / 2f)
    val minWorldZ = source.centerZ - (source.height * source.blocksPerPixel / 2f)
    val maxWorldZ = source.centerZ + (source.height * source.blocksPerPixel / 2f)

    companion object {
        fun from(snapshot: WorldMapSnapshot): MapSnapshotImage? {
            // Pixels are read as three bytes each in row order, so a buffer shorter than width
            // times height times 3 is rejected rather than read out of range.
            if (snapshot.width <= 0 || snapshot.height <= 0 || snapshot.rgb.size < snapshot.width * snapshot.height * 3) return null
            val pixels = IntArray(snapshot.width * snapshot.height)
            var offset = 0
            for (index in pixels.indices) {
                // Masking with 0xFF turns Kotlin's signed bytes into the 0 to 255 channel range.
                val r = snapshot.rgb[offset++].toInt() and 0xFF
                val g = snapshot.rgb[offset++].toInt() and 0xFF
                val b = snapshot.rgb[offset++].toInt() and 0xFF
                pixels[index] = Color.rgb(r, g, b)
            }
            val bitmap = Bitmap.createBitmap(snapshot.width, snapshot.height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, snapshot.width, 0, 0, snapshot.width, snapshot.height)
            return MapSnapshotImage(snapshot, bitmap)
        }

        fun fromTiles(
            tiles: List<WorldMapSnapshot>,
            tileBitmapCache: MutableMap<String, Bitmap>
        ): MapSnapshotImage? {
            val first = tiles.firstOrNull() ?: return null
            // Only tiles sharing the first tile's server, world, zoom and scale, with a usable
            // pixel buffer, can be placed on one common grid.
            val comparableTiles = tiles.filter {
                it.server == first.server &&
                    it.world == first.world &&
                    it.zoom == first.zoom &&
                    it.blocksPerPixel == first.blocksPerPixel &&
                    it.width > 0 &&
                    it.height > 0 &&
                    it.rgb.size >= it.width * it.height * 3
            }
            if (comparableTiles.isEmpty()) return null
            // Clamping to at least 1 keeps the pixel-size divisions below from dividing by zero or
            // a negative scale.
            val blocks = first.blocksPerPixel.coerceAtLeast(1f)
            val minX = comparableTiles.minOf { it.centerX - (it.width * it.blocksPerPixel / 2f) }
            val maxX = comparableTiles.maxOf { it.centerX + (it.width * it.blocksPerPixel / 2f) }
            val minZ = comparableTiles.minOf { it.centerZ - (it.height * it.blocksPerPixel / 2f) }
            val maxZ = comparableTiles.maxOf { it.centerZ + (it.height * it.blocksPerPixel / 2f) }
            // Size is the covered world span in pixels, capped at 3072 per side, e.g. minX -512,
            // maxX 512, blocks 2 gives 512 pixels.
            val width = ceil((maxX - minX) / blocks).roundToInt().coerceIn(1, 3072)
            val height = ceil((maxZ - minZ) / blocks).roundToInt().coerceIn(1, 3072)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(0xFF121824.toInt())
            // Tiles are drawn in row order by tileZ then tileX, with null indices treated as 0, so
            // where tiles overlap the later one covers the earlier.
            comparableTiles.sortedWith(compareBy<WorldMapSnapshot> { it.tileZ ?: 0 }.thenBy { it.tileX ?: 0 }).forEach { tile ->
                val key = tile.versionedTileKey()
                var tileBitmap = tileBitmapCache[key]
                // A recycled bitmap can no longer be drawn, so it is dropped and decoded again.
                if (tileBitmap != null && tileBitmap.isRecycled) tileBitmap = null
                if (tileBitmap == null) {
                    // A tile that fails to decode is skipped and leaves the background color
                    // showing.
                    tileBitmap = from(tile)?.bitmap ?: return@forEach
                    tileBitmapCache[key] = tileBitmap
                }
                // Each tile's world-space corner is shifted by the composite minimum and rounded
                // to whole pixels.
                val left = ((tile.centerX - (tile.width * tile.blocksPerPixel / 2f) - minX) / blocks).roundToInt().toFloat()
                val top = ((tile.centerZ - (tile.height * tile.blocksPerPixel / 2f) - minZ) / blocks).roundToInt().toFloat()
                canvas.drawBitmap(tileBitmap, left, top, null)
            }
            val composite = WorldMapSnapshot(
                server = first.server,
                world = first.world,
                zoom = first.zoom,
                tileX = null,
                tileZ = null,
                centerX = (minX + maxX) / 2f,
                centerZ = (minZ + maxZ) / 2f,
                blocksPerPixel = blocks,
                width = width,
                height = height,
                rgb = ByteArray(0),
                version = comparableTiles.maxOf { it.version },
                timestamp = comparableTiles.maxOf { it.timestamp }
            )
            return MapSnapshotImage(
                source = composite,
                bitmap = bitmap,
                tileKeys = comparableTiles.map { it.tileKey() }.toSet(),
                tileTimestampHash = timestampHash(comparableTiles)
            )
        }

        private fun timestampHash(tiles: List<WorldMapSnapshot>): Long {
            var value = 1125899906842597L
            // Sorting by tile key makes the hash independent of list order; the Long arithmetic
            // simply wraps on overflow.
            tiles.sortedBy { it.tileKey() }.forEach { tile ->
                value = 31L * value + tile.tileKey().hashCode()
                value = 31L * value + tile.timestamp
            }
            return value
        }
    }

    fun matches(other: WorldMapSnapshot): Boolean {
        // Composite images never match a single snapshot; they are checked through matchesTiles
        // instead.
        if (tileKeys.isNotEmpty()) return false
        return source.server == other.server &&
            source.world == other.world &&
            source.centerX == other.centerX &&
            source.centerZ == other.centerZ &&
            source.blocksPerPixel == other.blocksPerPixel &&
            source.width == other.width &&
            source.height == other.height &&
            source.timestamp == other.timestamp
    }

    fun matchesTiles(tiles: List<WorldMapSnapshot>): Boolean {
        if (tileKeys.isEmpty() || tiles.isEmpty()) return false
        // The image stays valid only if the set of tile keys is the same and no tile's timestamp
        // has changed.
        return tileKeys == tiles.map { it.tileKey() }.toSet() && tileTimestampHash == timestampHash(tiles)
    }

    /**
     * Bounds are inclusive at both edges.
     */
    fun contains(world: String, worldX: Float, worldZ: Float): Boolean = source.world == world && worldX in minWorldX..maxWorldX && worldZ in minWorldZ..maxWorldZ
}
