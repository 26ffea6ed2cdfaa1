/*
 * Keeps a launcher handshake and its voice token in the private "launcher_tokens" preferences.
 * beginSession or beginSessionWithId records a pending token and clears the verified flag.
 * setVerifiedToken or consumeAuthCallback then store the voice token with an expiry and set
 * verified, and consumeAuthCallback also drops the pending entries. isReadyForVoice gates
 * voiceToken. Every write uses apply, so it lands in memory at once and reaches disk later.
 */
package org.ralderex.launcher.security

import android.content.Context

import java.security.SecureRandom
import java.util.Base64

class LauncherTokenManager(context: Context) {
    private val prefs = context.getSharedPreferences("launcher_tokens", Context.MODE_PRIVATE)
    private val random = SecureRandom()

    fun beginSession(playerName: String = "launcher"): String {
        val nonce = ByteArray(24).also(random::nextBytes)
        // The token joins the name, 24 random bytes as 32 URL-safe Base64 characters without
        // padding, and the creation time in epoch millis, all separated by dots.
        val token = "$playerName.${Base64.getUrlEncoder().withoutPadding().encodeToString(nonce)}.${System.currentTimeMillis()}"
        prefs.edit()
            .putString("pending_token", token)
            .putLong("pending_at", System.currentTimeMillis())
            .putBoolean("verified", false)
            .apply()
        return token
    }

    fun beginSessionWithId(sessionId: String) {
        prefs.edit()
            .putString("pending_token", sessionId)
            .putLong("pending_at", System.currentTimeMillis())
            .putBoolean("verified", false)
            .apply()
    }

    /**
     * The expiry is relative to now, so the default TTL of 60_000 makes the token valid for one
     * minute from this call.
     */
    fun setVerifiedToken(token: String, ttlMillis: Long = 60_000L) {
        prefs.edit()
            .putString("voice_token", token)
            .putLong("voice_token_expires", System.currentTimeMillis() + ttlMillis)
            .putBoolean("verified", true)
            .apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    /**
     * All three checks must pass; a missing expiry reads as 0, which is always in the past.
     */
    val isReadyForVoice: Boolean
        get() = prefs.getBoolean("verified", false) &&
            prefs.getLong("voice_token_expires", 0L) > System.currentTimeMillis() &&
            !prefs.getString("voice_token", null).isNullOrBlank()

    fun voiceToken(): String? = if (isReadyForVoice) prefs.getString("voice_token", null) else null

    fun pendingToken(): String? = prefs.getString("pending_token", null)

    /**
     * Unlike setVerifiedToken, expiresAtMillis is an absolute epoch time, not a TTL.
     */
    fun consumeAuthCallback(token: String, uuid: String, expiresAtMillis: Long) {
        prefs.edit()
            .putString("voice_token", token)
            .putString("player_uuid", uuid)
            .putLong("voice_token_expires", expiresAtMillis)
            .putBoolean("verified", true)
            .remove("pending_token")
            .remove("pending_at")
            .apply()
    }
}
