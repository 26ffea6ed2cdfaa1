/*
 * Holds an app build's version, download URL, SHA-256 text and notes; every field has a default.
 */
package org.ralderex.launcher.data

data class AppVersion(
    val versionCode: Int = 1,
    val versionName: String = "1.0.0",
    val downloadUrl: String = "",
    val sha256: String = "",
    val mandatory: Boolean = false,
    val notes: String = "",
    val createdAt: Long = 0L
)
