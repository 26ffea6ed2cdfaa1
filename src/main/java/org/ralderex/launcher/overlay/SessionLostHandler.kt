/*
 * Resets the overlay on the main thread when the session is lost. It shows waiting, then clears
 * the three guard flags so the loops end and a later markReady can start them again. It then
 * either waits for a new token when voice is muted or stops the service.
 */
package org.ralderex.launcher.overlay

import org.ralderex.launcher.security.SessionVault

internal class SessionLostHandler(private val service: VoiceOverlayService) : () -> Unit {
    override fun invoke() {
        service.handler.post {
            service.markGameNotPresent()
            service.markWaiting()
            service.watchingSession.set(false)
            service.keepingVoiceAlive.set(false)
            service.pollingHud.set(false)
            if (SessionVault.voiceMuted()) service.waitForVoiceToken()
            else service.stopSelf()
        }
    }
}
