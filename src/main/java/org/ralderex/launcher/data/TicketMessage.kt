/*
 * Immutable record of one message in a ticket, flagged as staff or not.
 */
package org.ralderex.launcher.data

data class TicketMessage(
    val id: Long,
    val ticketId: Long,
    val author: String,
    val message: String,
    val staff: Boolean,
    val createdAt: Long
)
