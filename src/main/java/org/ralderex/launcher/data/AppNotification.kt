/*
 * Plain value record for one notification with its priority and throttle.
 */
package org.ralderex.launcher.data

data class AppNotification(
    val id: Long,
    val title: String,
    val body: String,
    val kind: String,
    val priority: Int,
    val throttleSeconds: Int,
    val createdAt: Long
)
