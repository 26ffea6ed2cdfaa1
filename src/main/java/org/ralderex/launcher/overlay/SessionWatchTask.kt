/*
 * Starts one session check unless the service has stopped. It passes itself to SessionActiveCheck,
 * which reschedules it every 2 s, and passes SessionLostHandler for failure.
 */
package org.ralderex.launcher.overlay

import org.ralderex.launcher.security.VoiceSessionRefresher

internal class SessionWatchTask(private val service: VoiceOverlayService) : Runnable {
    override fun run() {
        if (service.stopped.get()) return
        VoiceSessionRefresher.verifyActiveSession(SessionActiveCheck(service, this), SessionLostHandler(service))
    }
}
