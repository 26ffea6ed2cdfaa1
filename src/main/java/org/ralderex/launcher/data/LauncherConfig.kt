/*
 * Carries launcher settings: name, locale, support and map tile URLs, map bounds, server endpoint
 * and update info.
 */
package org.ralderex.launcher.data

/**
 * Default map bounds run from -3000 to 3000 on both X and Z, a 6000-unit square.
 */
data class LauncherConfig(
    val appName: String = "PM:BE",
    val primaryLocale: String = "fa-IR",
    val supportUrl: String = "",
    val mapTilesUrl: String = "",
    val mapMinX: Float = -3000f,
    val mapMaxX: Float = 3000f,
    val mapMinZ: Float = -3000f,
    val mapMaxZ: Float = 3000f,
    val server: ServerEndpoint = ServerEndpoint(),
    val update: AppVersion = AppVersion()
)
