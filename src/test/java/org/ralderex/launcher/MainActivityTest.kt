package org.ralderex.launcher

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.ralderex.launcher.network.ServerConfig
import org.ralderex.launcher.stubs.GameServerStandIn
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var server: GameServerStandIn

    @Before fun start() { server = GameServerStandIn().start() }
    @After fun stop() = server.close()

    @Test
    fun onboardingNextToTheEndLandsOnHomeWithTheServersConfig() {
        val activity = launch(onboarded = false)
        activity.screen.tap("بعدی")
        activity.screen.tap("بعدی")
        activity.screen.tap("شروع")
        waitUntil { activity.screen.texts().any { it.startsWith("آنلاین:") } }
        assertEquals(server.voicePort, ServerConfig.voicePort)
        assertEquals("RaldeRex", ServerConfig.serverName)
        assertTrue(activity.prefs.onboardingDone)
        assertTrue(activity.screen.texts().any { it.contains("سرور آنلاین است") })
    }
}
