package org.ralderex.launcher.overlay

import android.graphics.Bitmap

private const val MAX_CACHED_BITMAPS = 121

/**
 * Access order is true, so reads move entries to the tail and the least recently used bitmap is
 * evicted first.
 */
internal class MapBitmapCache : LinkedHashMap<String, Bitmap>(196, .75f, true) {
    // Evicted bitmaps are recycled to free their pixel memory right away.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Bitmap>?): Boolean {
        // Checked after each insert, so at most one entry, the 122nd, is dropped per put.
        val remove = size > MAX_CACHED_BITMAPS
        if (remove) eldest?.value?.recycle()
        return remove
    }
}
