package org.ralderex.launcher.network

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.ralderex.launcher.stubs.GameServerStandIn
import org.robolectric.RobolectricTestRunner

/** Job 10: the calls that callers make with no screen, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class CallerCallsTest {
    @Test
    fun configAndPollByPlayerNameAnswerFromTheServer() = GameServerStandIn().start().use { server ->
        val config = AppBackendClient().config()
        assertEquals(server.voicePort, config.server.voicePort)
        assertEquals(server.gamePort, config.server.minecraftPort)

        val auth = VoiceAuthClient()
        // Before any session is opened, a poll by name finds nothing.
        assertNull(auth.pollTokenByPlayerName("Ali Reza"))
        auth.openSession("session-1", "Ali Reza")
        val answer = auth.pollTokenByPlayerName(" Ali  Reza ")!!
        assertEquals(server.player("Ali_Reza")!!.uuid, answer.playerUuid)
        // Polling by name and polling by session id return the same token.
        assertEquals(answer.token, auth.pollToken("session-1")!!.token)
    }
}
