/*
 * Posts setConnecting(false) to the main thread once a connect attempt finishes.
 */
package org.ralderex.launcher.overlay

internal class ConnectingDone(private val service: VoiceOverlayService) : (String) -> Unit {
    override fun invoke(result: String) {
        service.handler.post {
            service.voiceButton.setConnecting(false)
        }
    }
}
