/*
 * Runs one round of the session watch. It posts markReady when the vault has a voice token, then
 * schedules the same task again after 2 s unless the service has stopped.
 */
package org.ralderex.launcher.overlay

import org.ralderex.launcher.security.SessionVault

internal class SessionActiveCheck(
    private val service: VoiceOverlayService,
    private val task: SessionWatchTask,
) : () -> Unit {
    override fun invoke() {
        service.handler.post {
            if (SessionVault.voiceTokenReady()) service.markReady()
        }
        if (!service.stopped.get()) service.handler.postDelayed(task, 2_000)
    }
}
