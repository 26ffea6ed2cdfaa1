/*
 * Holds the launcher session and voice session state in the private "secure_session" preferences
 * as one process-wide object. saveLauncherSession starts a fresh, unverified session and wipes
 * earlier voice state. saveVoiceSession then records the token, player UUID, expiry and voice
 * settings, and marks the launcher verified. The readers combine these keys, and voiceAvailable
 * requires all of them at once. clearVoiceSession drops only the voice keys, while
 * clearLauncherSession also drops the identity and session keys.
 */
package org.ralderex.launcher.security

import android.content.Context
import android.content.SharedPreferences

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

import org.ralderex.launcher.util.PlayerNameNormalizer

object SessionVault {
    /**
     * init must run before any other method, or touching this lateinit field throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences
    private val random = SecureRandom()

    fun init(context: Context) {
        prefs = context.getSharedPreferences("secure_session", Context.MODE_PRIVATE)
    }

    fun markPendingLauncherJoin() {
        // 32 random bytes encode to 43 URL-safe Base64 characters; created_at is the same key
        // saveLauncherSession overwrites.
        val nonce = ByteArray(32).also(random::nextBytes)
        prefs.edit()
            .putString("launcher_nonce", Base64.getUrlEncoder().withoutPadding().encodeToString(nonce))
            .putLong("created_at", System.currentTimeMillis())
            .apply()
    }

    /**
     * The voice keys are removed so a token from an earlier session cannot make voiceTokenReady
     * true for the new one; voice_range_blocks is kept.
     */
    fun saveLauncherSession(sessionId: String) {
        prefs.edit()
            .putString("launcher_session_id", sessionId)
            .putLong("created_at", System.currentTimeMillis())
            .putBoolean("launcher_verified", false)
            .remove("player_uuid")
            .remove("voice_token")
            .remove("voice_token_expires")
            .remove("voice_muted")
            .remove("current_server_id")
            .remove("voice_disabled_current_server")
            .apply()
    }

    fun saveExpectedPlayerName(playerName: String) {
        prefs.edit().putString("expected_player_name", PlayerNameNormalizer.normalize(playerName)).apply()
    }

    fun launcherSession(): String? = prefs.getString("launcher_session_id", null)

    fun expectedPlayerName(): String = PlayerNameNormalizer.normalize(prefs.getString("expected_player_name", "") ?: "")


    fun saveVoiceSession(
        token: String,
        uuid: String,
        expiresAtMillis: Long,
        muted: Boolean = false,
        voiceRangeBlocks: Int = 20,
        serverId: String = "",
        voiceDisabledForCurrentServer: Boolean = false
    ) {
        prefs.edit()
            .putString("voice_token", token)
            .putString("player_uuid", uuid)
            .putLong("voice_token_expires", expiresAtMillis)
            .putBoolean("voice_muted", muted)
            .putInt("voice_range_blocks", voiceRangeBlocks.coerceIn(1, 20))
            .putBoolean("launcher_verified", true)
            .putBoolean("voice_disabled_current_server", voiceDisabledForCurrentServer)
            .also { editor ->
                if (serverId.isNotBlank()) editor.putString("current_server_id", serverId)
            }
            .apply()
    }

    fun voiceToken(): String? {
        if (!voiceTokenReady()) return null
        return prefs.getString("voice_token", null)
    }

    fun storedVoiceToken(): String? = prefs.getString("voice_token", null)

    fun voiceTokenReady(): Boolean {
        val expiry = prefs.getLong("voice_token_expires", 0L)
        // The token must stay valid for at least another 15 seconds
        return expiry > System.currentTimeMillis() + 15_000L && !prefs.getString("voice_token", null).isNullOrBlank() && playerUuid() != null
    }

    fun voiceTokenExpiresAt(): Long = prefs.getLong("voice_token_expires", 0L)

    /**
     * A missing key or malformed text makes UUID.fromString throw, which is mapped to null.
     */
    fun playerUuid(): UUID? = try {
        UUID.fromString(prefs.getString("player_uuid", null))
    } catch (_: Exception) {
        null
    }

    fun voiceMuted(): Boolean = prefs.getBoolean("voice_muted", false)

    /**
     * The clamp is applied again on read, so a value written directly to the key still comes back
     * within 1..20.
     */
    fun voiceRangeBlocks(): Int = prefs.getInt("voice_range_blocks", 20).coerceIn(1, 20)

    /**
     * The flag alone is not enough; a valid stored UUID is also required.
     */
    fun launcherVerified(): Boolean = prefs.getBoolean("launcher_verified", false) && playerUuid() != null

    fun currentServerId(): String = prefs.getString("current_server_id", "") ?: ""

    fun voiceDisabledForCurrentServer(): Boolean = prefs.getBoolean("voice_disabled_current_server", false)

    fun voiceAvailable(): Boolean = launcherVerified() && voiceTokenReady() && !voiceMuted() && !voiceDisabledForCurrentServer()

    fun updateCurrentServer(serverId: String, voiceDisabledForCurrentServer: Boolean) {
        prefs.edit()
            .putBoolean("voice_disabled_current_server", voiceDisabledForCurrentServer)
            .also { editor ->
                if (serverId.isNotBlank()) editor.putString("current_server_id", serverId)
            }
            .apply()
    }

    /**
     * player_uuid, launcher_verified and current_server_id are kept, so launcherVerified can stay
     * true while voiceTokenReady turns false.
     */
    fun clearVoiceSession() {
        prefs.edit()
            .remove("voice_token")
            .remove("voice_token_expires")
            .remove("voice_muted")
            .remove("voice_range_blocks")
            .remove("voice_disabled_current_server")
            .apply()
    }

    /**
     * The default reads the current stored range, so calling with only muted leaves the range as
     * it was.
     */
    fun markVoiceMuted(muted: Boolean, voiceRangeBlocks: Int = voiceRangeBlocks()) {
        prefs.edit()
            .putBoolean("voice_muted", muted)
            .putInt("voice_range_blocks", voiceRangeBlocks.coerceIn(1, 20))
            .apply()
    }

    /**
     * expected_player_name, launcher_nonce and created_at are not removed here.
     */
    fun clearLauncherSession() {
        prefs.edit()
            .remove("launcher_session_id")
            .remove("voice_token")
            .remove("player_uuid")
            .remove("voice_token_expires")
            .remove("voice_muted")
            .remove("voice_range_blocks")
            .remove("launcher_verified")
            .remove("current_server_id")
            .remove("voice_disabled_current_server")
            .apply()
    }
}
