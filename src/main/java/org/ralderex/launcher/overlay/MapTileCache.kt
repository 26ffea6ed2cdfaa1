/*
 * Holds tile snapshots by key in access order, with no eviction override.
 */
package org.ralderex.launcher.overlay

import org.ralderex.launcher.network.WorldMapSnapshot

internal class MapTileCache : LinkedHashMap<String, WorldMapSnapshot>(196, .75f, true)
