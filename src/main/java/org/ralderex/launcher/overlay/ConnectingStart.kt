/*
 * Posts setConnecting(true) to the main thread before a connect attempt starts.
 */
package org.ralderex.launcher.overlay

internal class ConnectingStart(private val service: VoiceOverlayService) : () -> Unit {
    override fun invoke() {
        service.handler.post {
            service.voiceButton.setConnecting(true)
        }
    }
}
