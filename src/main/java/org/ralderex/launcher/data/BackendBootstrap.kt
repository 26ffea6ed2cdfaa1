/*
 * Bundles config, notifications and health counts into one value; the timestamp defaults to Unix
 * seconds when the value is built.
 */
package org.ralderex.launcher.data

data class BackendBootstrap(
    val config: LauncherConfig = LauncherConfig(),
    val notifications: List<AppNotification> = emptyList(),
    val health: HealthSummary = HealthSummary(),
    val timestamp: Long = System.currentTimeMillis() / 1000
)
