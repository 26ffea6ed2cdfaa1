/*
 * Keeps a voice-chat token in SessionVault usable by asking VoiceAuthClient for one on short-lived
 * background threads. ensureFresh picks a path: a ready token is reported at once and refreshed if
 * close to expiry, a stored token is refreshed, and otherwise the launcher session is polled until
 * the server issues a token. The shared running flag allows only one sync or refresh worker at a
 * time, and a caller that loses that race gets onWaiting instead. Callbacks may run on the
 * caller's thread or on a worker thread, so callers must not assume the UI thread.
 */
package org.ralderex.launcher.security

import java.util.concurrent.atomic.AtomicBoolean
import org.ralderex.launcher.network.VoiceAuthClient
import org.ralderex.launcher.network.VoiceAuthResponse

object VoiceSessionRefresher {
    /**
     * Set by compareAndSet before a worker starts and cleared in that worker's finally block, so
     * an exception cannot leave it stuck; verifyActiveSession does not use it.
     */
    private val running = AtomicBoolean(false)
    private val client = VoiceAuthClient()

    fun ensureFresh(onReady: (() -> Unit)? = null, onWaiting: (() -> Unit)? = null) {
        if (SessionVault.voiceTokenReady()) {
            onReady?.invoke()
            // onReady runs first so the caller is not held up, and any refresh happens afterwards
            // in the background with no callbacks.
            refreshIfNeeded()
            return
        }
        // A blank stored token is treated as absent and falls through to the launcher-session
        // path.
        SessionVault.storedVoiceToken()?.takeIf { it.isNotBlank() }?.let { retained ->
            refreshStoredToken(retained, onReady, onWaiting)
            return
        }
        val session = SessionVault.launcherSession()
        if (session.isNullOrBlank()) {
            onWaiting?.invoke()
            return
        }
        // Another sync or refresh worker is already active, so this call only reports waiting.
        if (!running.compareAndSet(false, true)) {
            onWaiting?.invoke()
            return
        }
        Thread({
            try {
                // 48 attempts with a 1250 ms sleep give about 60 seconds, and openSession is
                // re-sent on attempts 0, 4, …, 44, which makes 12 times.
                repeat(48) { attempt ->
                    if (attempt % 4 == 0) {
                        // Re-open the launcher session every fourth attempt while waiting.
                        runCatching { client.openSession(session, SessionVault.expectedPlayerName()) }
                    }
                    val response = runCatching { client.pollToken(session) }.getOrNull()
                    // A null response (failed call) or a blank playerUuid counts as not ready yet,
                    // so the loop sleeps and tries again.
                    if (response != null && response.playerUuid.isNotBlank()) {
                        if (!response.active) {
                            SessionVault.clearVoiceSession()
                            onWaiting?.invoke()
                            return@Thread
                        }
                        if (response.muted) {
                            SessionVault.clearVoiceSession()
                            SessionVault.markVoiceMuted(true, response.voiceRangeBlocks)
                            onWaiting?.invoke()
                            return@Thread
                        }
                        if (response.token.isNotBlank()) {
                            SessionVault.markVoiceMuted(false, response.voiceRangeBlocks)
                            SessionVault.saveVoiceSession(response.token, response.playerUuid, response.expiresAtMillis, response.muted, response.voiceRangeBlocks)
                            onReady?.invoke()
                        }
                        return@Thread
                    }
                    Thread.sleep(1250L)
                }
                onWaiting?.invoke()
            } finally {
                running.set(false)
            }
        }, "voice-token-sync").start()
    }

    private fun refreshIfNeeded() {
        val current = SessionVault.voiceToken() ?: return
        // Refreshes only within 90 s of expiry; for example, an expiry at now+60_000 gives 60_000,
        // which is not above 90_000, so it refreshes, while now+120_000 returns early.
        if (SessionVault.voiceTokenExpiresAt() - System.currentTimeMillis() > 90_000L) return
        refreshStoredToken(current, null, null)
    }

    private fun refreshStoredToken(
        token: String,
        onReady: (() -> Unit)?,
        onWaiting: (() -> Unit)?
    ) {
        if (!running.compareAndSet(false, true)) {
            onWaiting?.invoke()
            return
        }
        Thread({
            try {
                // A thrown error becomes null here, so a failed refresh falls through to polling
                // the launcher session.
                val refreshed = runCatching { client.refreshToken(token) }.getOrNull()
                if (refreshed != null && refreshed.playerUuid.isNotBlank()) {
                    if (!refreshed.active) {
                        SessionVault.clearVoiceSession()
                        onWaiting?.invoke()
                    } else if (refreshed.muted) {
                        SessionVault.clearVoiceSession()
                        SessionVault.markVoiceMuted(true, refreshed.voiceRangeBlocks)
                        onWaiting?.invoke()
                    } else if (refreshed.token.isNotBlank()) {
                        SessionVault.markVoiceMuted(false, refreshed.voiceRangeBlocks)
                        SessionVault.saveVoiceSession(refreshed.token, refreshed.playerUuid, refreshed.expiresAtMillis, refreshed.muted, refreshed.voiceRangeBlocks)
                        onReady?.invoke()
                    }
                    return@Thread
                }
                val session = SessionVault.launcherSession()
                if (!session.isNullOrBlank()) {
                    // Polling runs on this same refresh thread, so running stays true until it
                    // finishes; 16 attempts take about 20 seconds.
                    pollLauncherSession(session, onReady, onWaiting, attempts = 16)
                } else {
                    // With neither a refreshable token nor a launcher session, the stored voice
                    // state is dropped.
                    SessionVault.clearVoiceSession()
                    onWaiting?.invoke()
                }
            } finally {
                running.set(false)
            }
        }, "voice-token-refresh").start()
    }

    /**
     * Makes a single open-and-poll round rather than a loop, and the order of the when branches
     * decides the outcome: an inactive response wins even when playerUuid is blank.
     */
    fun verifyActiveSession(onActive: () -> Unit, onInactive: () -> Unit) {
        val session = SessionVault.launcherSession()
        if (session.isNullOrBlank()) {
            // With no launcher session, the answer comes only from the locally stored token.
            if (SessionVault.voiceTokenReady()) onActive() else onInactive()
            return
        }
        Thread({
            runCatching { client.openSession(session, SessionVault.expectedPlayerName()) }
            val response = runCatching { client.pollToken(session) }.getOrNull()
            when {
                response != null && !response.active -> {
                    SessionVault.clearVoiceSession()
                    // This is the only path that also drops the launcher session.
                    SessionVault.clearLauncherSession()
                    onInactive()
                }
                response != null && response.playerUuid.isNotBlank() && !response.muted -> {
                    SessionVault.markVoiceMuted(false, response.voiceRangeBlocks)
                    SessionVault.saveVoiceSession(response.token, response.playerUuid, response.expiresAtMillis, response.muted, response.voiceRangeBlocks)
                    onActive()
                }
                response != null && response.muted -> {
                    SessionVault.clearVoiceSession()
                    SessionVault.markVoiceMuted(true, response.voiceRangeBlocks)
                    onInactive()
                }
                // A failed or unusable poll falls back to the local token and keeps it fresh.
                SessionVault.voiceTokenReady() -> {
                    refreshIfNeeded()
                    onActive()
                }
                else -> {
                    SessionVault.clearVoiceSession()
                    onInactive()
                }
            }
        }, "voice-session-active-check").start()
    }

    /**
     * Blocks its caller with sleeps and calls openSession every fourth attempt, so it must only
     * run on a worker thread.
     */
    private fun pollLauncherSession(
        session: String,
        onReady: (() -> Unit)?,
        onWaiting: (() -> Unit)?,
        attempts: Int
    ) {
        repeat(attempts) { attempt ->
            if (attempt % 4 == 0) runCatching { client.openSession(session, SessionVault.expectedPlayerName()) }
            val response = runCatching { client.pollToken(session) }.getOrNull()
            if (response != null && response.playerUuid.isNotBlank()) {
                if (!response.active) {
                    SessionVault.clearVoiceSession()
                    onWaiting?.invoke()
                } else if (response.muted) {
                    SessionVault.clearVoiceSession()
                    SessionVault.markVoiceMuted(true, response.voiceRangeBlocks)
                    onWaiting?.invoke()
                } else if (response.token.isNotBlank()) {
                    SessionVault.markVoiceMuted(false, response.voiceRangeBlocks)
                    SessionVault.saveVoiceSession(response.token, response.playerUuid, response.expiresAtMillis, response.muted, response.voiceRangeBlocks)
                    onReady?.invoke()
                }
                return
            }
            Thread.sleep(1250L)
        }
        onWaiting?.invoke()
    }
}
