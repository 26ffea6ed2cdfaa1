/*
 * Validates the trimmed subject and message, maps the priority spinner to a string, and submits
 * the ticket on a background thread through backendClient.openTicket. The result is handed back
 * with runOnUiThread. A positive id clears both fields and confirms the ticket; any other value
 * reports failure.
 */
package org.ralderex.launcher

import android.widget.EditText
import android.widget.Spinner
import org.ralderex.launcher.security.SessionVault

internal class TicketSubmitAction(
    private val subject: EditText,
    private val message: EditText,
    private val activity: MainActivity,
    private val priority: Spinner,
) : () -> Unit {
    override fun invoke() {
        val cleanSubject = subject.text.toString().trim()
        val cleanMessage = message.text.toString().trim()
        if (cleanSubject.isBlank() || cleanMessage.isBlank()) {
            activity.showInfo("تیکت ناقص است", "موضوع و توضیح مشکل را کامل بنویس.")
            return
        }
        // Position 1 maps to high and 2 to urgent. Position 0, or any other position including no
        // selection (-1), maps to normal.
        val priorityValue = when (priority.selectedItemPosition) {
            1 -> "high"
            2 -> "urgent"
            else -> "normal"
        }
        Thread {
            // A failed request yields 0, which is reported as a failure below.
            val id = runCatching {
                // A missing player UUID is sent as an empty string rather than null.
                activity.backendClient.openTicket(
                    activity.identity.installationId(),
                    SessionVault.playerUuid()?.toString().orEmpty(),
                    cleanSubject,
                    cleanMessage,
                    priorityValue,
                )
            }.getOrDefault(0L)
            activity.runOnUiThread {
                if (id > 0L) {
                    subject.text.clear()
                    message.text.clear()
                    activity.showInfo("تیکت ثبت شد", "تیکت #$id ثبت شد. از بخش تیکت\u200cهای من می\u200cتوانی پاسخ را ببینی.")
                } else {
                    activity.showInfo("تیکت", "ثبت تیکت ناموفق بود؛ اتصال را بررسی کن.")
                }
            }
        }.start()
    }
}
