package org.ralderex.launcher.security

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.ralderex.launcher.network.ServerConfig
import org.ralderex.launcher.network.VoiceAuthClient
import org.ralderex.launcher.stubs.GameServerStandIn
import org.ralderex.launcher.waitUntil
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecurityRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uuid = UUID.randomUUID()
    private val ready = AtomicInteger()
    private val waiting = AtomicInteger()
    private lateinit var server: GameServerStandIn

    @Before fun start() {
        SessionVault.init(app)
        server = GameServerStandIn().start()
        ServerConfig.markWorkingControlBaseUrl("http://play.game-server.example:19181")
        // Waits up to 70 s for voice-token threads from an earlier test to end, so their work does
        // not overlap this test.
        waitUntil(70_000) { idle() }
    }

    @After fun stop() = server.close()

    private fun idle() = Thread.getAllStackTraces().keys.none { it.name.startsWith("voice-token") }

    private fun fresh() = VoiceSessionRefresher.ensureFresh({ ready.incrementAndGet() }, { waiting.incrementAndGet() })

    private fun joinAs(name: String) {
        VoiceAuthClient().openSession("s1", name)
        SessionVault.saveLauncherSession("s1")
        SessionVault.saveExpectedPlayerName(name)
    }

    private fun now() = System.currentTimeMillis()

    @Test
    fun voiceTokenNeedsFifteenSecondsLeftAndAUuid() {
        SessionVault.saveVoiceSession("t", uuid.toString(), now() + 20_000)
        assertTrue(SessionVault.voiceTokenReady())
        // 20 s left is expected to pass and 10 s left to fail; a player id that is not a UUID
        // fails even with 60 s left.
        SessionVault.saveVoiceSession("t", uuid.toString(), now() + 10_000)
        assertFalse(SessionVault.voiceTokenReady())
        SessionVault.saveVoiceSession("t", "not-a-uuid", now() + 60_000)
        assertFalse(SessionVault.voiceTokenReady())
    }

    @Test
    fun clearingVoiceKeepsTheSessionButANewSessionDropsTheVoice() {
        SessionVault.saveLauncherSession("s1")
        SessionVault.saveVoiceSession("t", uuid.toString(), now() + 60_000, muted = true, serverId = "x")
        SessionVault.clearVoiceSession()
        assertEquals(listOf("s1", uuid, null, false), listOf(SessionVault.launcherSession(), SessionVault.playerUuid(), SessionVault.storedVoiceToken(), SessionVault.voiceMuted()))
        SessionVault.saveVoiceSession("t", uuid.toString(), now() + 60_000, muted = true, serverId = "x")
        // Switching to another launcher session is expected to wipe the player UUID, the token and
        // the mute flag, and to leave the server id empty.
        SessionVault.saveLauncherSession("s2")
        assertEquals(listOf(null, null, false, ""), listOf(SessionVault.playerUuid(), SessionVault.storedVoiceToken(), SessionVault.voiceMuted(), SessionVault.currentServerId()))
    }

    @Test
    fun launcherTokenIsReadyOnlyWhenVerifiedUnexpiredAndNotBlank() {
        val tokens = LauncherTokenManager(app)
        tokens.setVerifiedToken("tok")
        tokens.beginSession("Ali")
        assertFalse(tokens.isReadyForVoice)
        tokens.consumeAuthCallback("tok", uuid.toString(), now() - 1)
        assertFalse(tokens.isReadyForVoice)
        tokens.consumeAuthCallback(" ", uuid.toString(), now() + 60_000)
        assertFalse(tokens.isReadyForVoice)
        tokens.beginSession("Ali")
        tokens.consumeAuthCallback("tok", uuid.toString(), now() + 60_000)
        assertEquals("tok", tokens.voiceToken())
        assertNull(tokens.pendingToken())
    }

    @Test
    fun blankStoredTokenIsNotRefreshedButPolledAnew() {
        joinAs("Ali")
        SessionVault.saveVoiceSession(" ", uuid.toString(), 0L)
        fresh()
        waitUntil { ready.get() == 1 && idle() }
        assertTrue(SessionVault.voiceTokenReady())
        assertTrue(server.requests.none { it.endsWith("/v1/token/refresh") })
    }

    @Test
    fun mutedOrRevokedPlayerIsLeftWaitingWithoutAToken() {
        joinAs("Ali")
        server.mute("Ali", true)
        fresh()
        waitUntil { waiting.get() == 1 && idle() }
        assertTrue(SessionVault.voiceMuted())
        server.revoke("Ali")
        fresh()
        waitUntil { waiting.get() == 2 && idle() }
        assertFalse(SessionVault.voiceMuted())
        assertEquals(listOf(0, null), listOf(ready.get(), SessionVault.storedVoiceToken()))
    }

    @Test
    fun tokenNearExpiryIsRefreshedAfterOnReady() {
        joinAs("Ali")
        val old = VoiceAuthClient().pollToken("s1")!!
        SessionVault.saveVoiceSession(old.token, old.playerUuid, now() + 60_000)
        fresh()
        // onReady is counted before any wait, so it fires at once with the still valid token.
        assertEquals(1, ready.get())
        waitUntil { SessionVault.storedVoiceToken() != old.token && idle() }
        assertTrue(SessionVault.voiceTokenExpiresAt() > now() + 300_000)
    }

    @Test
    fun withoutALauncherSessionAStaleTokenIsDropped() {
        fresh()
        // With no launcher session, the waiting callback fires at once.
        assertEquals(1, waiting.get())
        SessionVault.saveVoiceSession("stale", uuid.toString(), 0L)
        fresh()
        waitUntil { waiting.get() == 2 && idle() }
        assertNull(SessionVault.storedVoiceToken())
    }
}
