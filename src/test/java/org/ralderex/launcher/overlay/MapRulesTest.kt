/*
 * Tests the map rules, running with native graphics so that bitmap pixels are real. It covers
 * WorldMapSnapshot keys and equality, and MapSnapshotImage bounds and pixels built from one tile
 * or many. It also covers the distance and world filters for cached tiles, the mapping from player
 * yaw to map rotation, and least-recently-used eviction in MapBitmapCache.
 */
package org.ralderex.launcher.overlay

import android.graphics.Bitmap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.ralderex.launcher.network.HudState
import org.ralderex.launcher.network.WorldMapSnapshot
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapRulesTest {
    /**
     * The tile is 2 pixels high, its rgb is w × 2 × 3 bytes filled with x, and its centre is (cx,
     * 1).
     */
    private fun tile(
        x: Int?, cx: Float, w: Int = 2, rgb: ByteArray = ByteArray(w * 2 * 3) { (x ?: 0).toByte() },
        world: String = "w", zoom: Int = 0, bpp: Float = 1f, time: Long = 1,
    ) = WorldMapSnapshot("s", world, zoom, x, 0, cx, 1f, bpp, w, 2, rgb, time, time)

    /**
     * This is a HUD state in world "w" with the player at (x, z) and every other field empty or
     * zero.
     */
    private fun at(x: Float, z: Float) = HudState("", "", "", "", "w", x, 0f, z, 0f, 0f, false, 0, false, false, null, emptyList(), emptyList(), 0)

    @Test
    fun snapshotsAreKeyedByTileAndEqualByContent() {
        // The key holds id, world, zoom, tileX, tileZ and both centre coordinates, and a null
        // tileX is written as Int.MIN_VALUE.
        assertEquals("s:w:0:${Int.MIN_VALUE}:0:1.0:1.0", tile(null, 1f).tileKey())
        assertEquals(tile(1, 1f), tile(1, 1f))
        assertEquals(tile(1, 1f).hashCode(), tile(1, 1f).hashCode())
        assertNotEquals(tile(1, 1f), tile(1, 1f, rgb = ByteArray(12)))
        // The timestamp is left out of tileKey but is part of versionedTileKey.
        assertEquals(tile(1, 1f).tileKey(), tile(1, 1f, time = 2).tileKey())
        assertNotEquals(tile(1, 1f).versionedTileKey(), tile(1, 1f, time = 2).versionedTileKey())
    }

    @Test
    fun singleSnapshotSpansItsBlocksAndMatchesItsOwnTimestamp() {
        val image = MapSnapshotImage.from(tile(1, 0f, w = 100, bpp = 4f))!!
        // 100 pixels at 4 blocks each span 400 blocks around x 0, giving -200 to 200. 2 pixels
        // span 8 blocks around z 1, giving -3 to 5.
        assertEquals(listOf(-200f, 200f, -3f, 5f), image.run { listOf(minWorldX, maxWorldX, minWorldZ, maxWorldZ) })
        assertTrue(image.contains("w", 200f, -3f))
        // The bounds are inclusive, so x 200 is inside and 200.5 is outside.
        assertFalse(image.contains("w", 200.5f, 0f))
        assertTrue(image.matches(tile(1, 0f, w = 100, bpp = 4f)))
        assertFalse(image.matches(tile(1, 0f, w = 100, bpp = 4f, time = 2)))
        // Eleven bytes are fewer than the 2 × 2 × 3 = 12 needed, so no image is made.
        assertNull(MapSnapshotImage.from(tile(1, 0f, rgb = ByteArray(11))))
    }

    @Test
    fun tilesAreDrawnAtTheirCentresAndShortOnesLeftOut() {
        val tiles = listOf(tile(1, 1f), tile(2, 3f), tile(3, 5f, rgb = ByteArray(11)))
        val image = MapSnapshotImage.fromTiles(tiles, HashMap())!!
        // Two tiles 2 blocks wide centred at x 1 and 3 cover x 0 to 4, so the image is 4 by 2. The
        // short third tile is skipped.
        assertEquals(listOf(4, 2), listOf(image.bitmap.width, image.bitmap.height))
        // Pixel (1,1) comes from tile 1, filled with 1, and pixel (2,0) comes from tile 2, filled
        // with 2, each fully opaque.
        assertEquals(listOf(0xFF010101.toInt(), 0xFF020202.toInt()), listOf(image.bitmap.getPixel(1, 1), image.bitmap.getPixel(2, 0)))
        // Matching ignores tile order.
        assertTrue(image.matchesTiles(tiles.take(2).reversed()))
        assertFalse(image.matchesTiles(listOf(tile(1, 1f), tile(2, 3f, time = 2))))
        // A single 4-wide tile over the same area does not match an image built from tiles.
        assertFalse(image.matches(tile(null, 2f, w = 4)))
    }

    @Test
    fun tilesAreKeptNearTheirCoverageAndInThePlayersWorldAtZoomZero() {
        val tile = tile(1, 0f, w = 10, bpp = 2f).copy(height = 10, centerZ = 0f)
        // The tile covers -10 to 10 on both axes. (5,5) is inside, so 0. (13,0) is 3 beyond, so 9.
        // (13,-14) is 3 and 4 beyond, so 9 + 16 = 25.
        assertEquals(listOf(0f, 9f, 25f), listOf(at(5f, 5f), at(13f, 0f), at(13f, -14f)).map { tileDistanceSquared(tile, it.x, it.z) })
        // A player 44 blocks past the tile's edge keeps it, and one 45 past drops it.
        assertEquals(listOf(true, false), listOf(54f, 55f).map { CachedTileRadiusFilter(at(it, 0f))(tile) })
        val filter = CachedTileWorldFilter(at(0f, 0f))
        // Only tiles in the player's world at zoom 0 with a non-zero width pass.
        assertEquals(listOf(true, false, false, false), listOf(tile, tile.copy(world = "x"), tile.copy(zoom = 1), tile.copy(width = 0)).map(filter))
        // For these two yaws the map rotation is the yaw plus 180.
        assertEquals(listOf(180f, 270f), listOf(0f, 90f).map(::playerYawToMapRotation))
    }

    @Test
    fun bitmapCacheEvictsAndRecyclesTheLeastRecentlyUsedPast121() {
        val cache = MapBitmapCache()
        val bitmaps = List(122) { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }
        // This fills the cache with 121 entries.
        bitmaps.take(121).forEachIndexed { i, bitmap -> cache["$i"] = bitmap }
        // Reading "0" marks it as recently used, so "1" becomes the eldest entry.
        cache["0"]
        cache["121"] = bitmaps[121]
        // The 122nd put evicts "1" and recycles its bitmap, and the size stays at 121.
        assertEquals(listOf(121, false, true), listOf(cache.size, "1" in cache, bitmaps[1].isRecycled))
        assertFalse(bitmaps[0].isRecycled)
    }
}
