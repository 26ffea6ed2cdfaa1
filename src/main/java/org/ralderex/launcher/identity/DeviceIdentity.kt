/*
 * Keeps a random per-installation id in private shared preferences, creating and storing it with
 * its creation time on first request and reusing it afterwards. summary shows a shortened form of
 * that id.
 */
package org.ralderex.launcher.identity

import android.content.Context
import android.content.SharedPreferences

import java.security.SecureRandom
import java.util.Base64

class DeviceIdentity(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("device_identity", Context.MODE_PRIVATE)
    private val random = SecureRandom()

    fun installationId(): String {
        // A blank stored value counts as missing and gets replaced by a fresh id.
        prefs.getString(KEY_INSTALLATION_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }

        // 32 random bytes become 43 URL-safe Base64 characters without padding, so an id is 46
        // characters including its prefix.
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        val id = "pm-" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        prefs.edit()
            .putString(KEY_INSTALLATION_ID, id)
            .putLong(KEY_CREATED_AT, System.currentTimeMillis())
            .apply()
        return id
    }

    fun summary(): String {
        val id = installationId()
        // The 16 characters shown are the 3-character prefix plus the first 13 encoded characters.
        return "کد پشتیبانی این دستگاه: ${id.take(16)}…"
    }

    private companion object {
        const val KEY_INSTALLATION_ID = "installation_id"
        const val KEY_CREATED_AT = "created_at"
    }
}
