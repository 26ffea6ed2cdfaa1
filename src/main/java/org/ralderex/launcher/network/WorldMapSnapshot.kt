/*
 * Holds one rendered map image for a server, world and zoom, with its centre, scale, size, version
 * and timestamp, and builds string keys from those fields; equality and hashing cover every field,
 * including pixel content.
 */
package org.ralderex.launcher.network

data class WorldMapSnapshot(
    val server: String,
    val world: String,
    val zoom: Int,
    val tileX: Int?,
    val tileZ: Int?,
    val centerX: Float,
    val centerZ: Float,
    val blocksPerPixel: Float,
    val width: Int,
    val height: Int,
    val rgb: ByteArray,
    val version: Long,
    val timestamp: Long
) {
    /**
     * A null tile becomes Int.MIN_VALUE so it differs from tile 0, e.g. server s, world w, zoom 2,
     * no tileX, tileZ 3, centre 1.5,2.0 gives "s:w:2:-2147483648:3:1.5:2.0"; version is left out.
     */
    fun tileKey(): String =
        "$server:$world:$zoom:${tileX ?: Int.MIN_VALUE}:${tileZ ?: Int.MIN_VALUE}:$centerX:$centerZ"

    /**
     * Drops the centre and adds version, so snapshots differing only in centre share this key.
     */
    fun versionedTileKey(): String =
        "$server:$world:$zoom:${tileX ?: Int.MIN_VALUE}:${tileZ ?: Int.MIN_VALUE}:$version"

    // Pixel data is compared by content, not by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects null and other classes before the cast below.
        if (javaClass != other?.javaClass) return false
        other as WorldMapSnapshot
        return server == other.server &&
            world == other.world &&
            zoom == other.zoom &&
            tileX == other.tileX &&
            tileZ == other.tileZ &&
            centerX == other.centerX &&
            centerZ == other.centerZ &&
            blocksPerPixel == other.blocksPerPixel &&
            width == other.width &&
            height == other.height &&
            version == other.version &&
            timestamp == other.timestamp &&
            rgb.contentEquals(other.rgb)
    }

    override fun hashCode(): Int {
        var result = server.hashCode()
        result = 31 * result + world.hashCode()
        result = 31 * result + zoom
        // A null tile hashes like tile 0; equals still tells them apart.
        result = 31 * result + (tileX ?: 0)
        result = 31 * result + (tileZ ?: 0)
        result = 31 * result + centerX.hashCode()
        result = 31 * result + centerZ.hashCode()
        result = 31 * result + blocksPerPixel.hashCode()
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + version.hashCode()
        result = 31 * result + timestamp.hashCode()
        // Matches contentEquals in equals, so equal pixels hash equally.
        result = 31 * result + rgb.contentHashCode()
        return result
    }
}
