/*
 * Immutable record of one support ticket tied to a device and player.
 */
package org.ralderex.launcher.data

data class Ticket(
    val id: Long,
    val deviceId: String,
    val playerUuid: String,
    val subject: String,
    val status: String,
    val priority: String,
    val createdAt: Long,
    val updatedAt: Long
)
