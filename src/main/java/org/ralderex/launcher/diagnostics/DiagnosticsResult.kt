/*
 * Result of one VoiceDiagnostics.run call: permission and reachability flags, the chosen input
 * device name and a readable summary.
 */
package org.ralderex.launcher.diagnostics

data class DiagnosticsResult(
    val microphoneDetected: Boolean,
    val microphonePermission: Boolean,
    val overlayPermission: Boolean,
    val connectionReady: Boolean,
    val voiceServerReachable: Boolean,
    val inputDevice: String,
    val summary: String
)
