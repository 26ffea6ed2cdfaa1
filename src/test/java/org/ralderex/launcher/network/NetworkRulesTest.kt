/*
 * Tests how the network clients and parsers treat edge cases in server answers. Answer is a local
 * HttpServer that returns one settable code and body. HUD tests build JSON for
 * HudStateClient.fetch and check which map tiles and speakers survive parsing. Other tests cover
 * parseConfig defaults and caps, and which VoiceAuthClient poll answers turn into null or are
 * logged.
 */
package org.ralderex.launcher.network

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Base64
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.ralderex.launcher.data.LauncherConfig
import org.ralderex.launcher.data.ServerEndpoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Answers every request with [code] and [body]. */
private class Answer(@Volatile var code: Int = 200, @Volatile var body: String = "") : AutoCloseable {
    /**
     * Port 0 picks any free port, and the url is built from the port actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            ex.requestBody.readBytes()
            val bytes = body.toByteArray()
            // A length of -1 sends no body at all, which an empty body such as a 204 needs.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}"
    override fun close() = server.stop(0)
}

@RunWith(RobolectricTestRunner::class)
class NetworkRulesTest {
    /**
     * The bytes run 1, 2, 3 and so on, so a truncated or reordered copy shows up in comparisons.
     */
    private fun bytes(n: Int) = ByteArray(n) { (it + 1).toByte() }

    private fun gzip(data: ByteArray) = ByteArrayOutputStream().also { GZIPOutputStream(it).use { g -> g.write(data) } }.toByteArray()

    private fun tile(x: Int, w: Int, h: Int, rgb: ByteArray, gz: Boolean = false) = JSONObject()
        .put("world", "w").put("tileX", x).put("tileZ", 0).put("width", w).put("height", h)
        .put("rgb", Base64.getEncoder().encodeToString(if (gz) gzip(rgb) else rgb))
        .apply { if (gz) put("encoding", "gzip-rgb") }

    /**
     * Each call starts and stops its own Answer and requires a non-null HudState.
     */
    private fun hud(json: JSONObject): HudState = Answer(body = json.toString()).use { HudStateClient(it.url).fetch("t")!! }

    @Test
    fun mapDataMustCoverItsPixelsAndFitAnInt() {
        // Tile 1 needs 6 bytes and has 6, so it is kept. Tile 2 needs 3 and gets 9, so it is cut
        // to 3. Tile 3 is not compressed, needs 3 and has 4, so it is kept whole. Tile 4 needs 6
        // and has 5, so it is dropped. Tile 5 needs 2 × 715,827,883 × 3 = 4,294,967,298 bytes,
        // which is beyond Int, so it is dropped.
        val tiles = JSONArray()
            .put(tile(1, 2, 1, bytes(6), gz = true))
            .put(tile(2, 1, 1, bytes(9), gz = true))
            .put(tile(3, 1, 1, bytes(4)))
            .put(tile(4, 1, 2, bytes(5)))
            .put(tile(5, 2, 715_827_883, bytes(2), gz = true))
        val kept = hud(JSONObject().put("mapTiles", tiles)).mapTiles
        assertEquals(listOf(1 to bytes(6).toList(), 2 to bytes(3).toList(), 3 to bytes(4).toList()), kept.map { it.tileX to it.rgb.toList() })
    }

    @Test
    fun fallbackTileIsAddedOnlyUnderANewKey() {
        val a = tile(1, 1, 1, bytes(3))
        // "mapTile" repeats tile 1, which is already in mapTiles, so it adds nothing.
        // "mapSnapshot" adds tile 2, and the state's mapSnapshot is tile 1.
        val state = hud(JSONObject().put("mapTiles", JSONArray().put(a)).put("mapTile", a).put("mapSnapshot", tile(2, 1, 1, bytes(3))))
        assertEquals(listOf(1, 2), state.mapTiles.map { it.tileX })
        assertEquals(1, state.mapSnapshot?.tileX)
    }

    @Test
    fun speakersNeedAUuidAndNoExplicitSilence() {
        fun speaker(uuid: String, name: String) = JSONObject().put("uuid", uuid).put("displayName", name)
        // u1 takes id 12 from its trailing "(12)". u2 is dropped for speaking false. The blank
        // uuid is dropped. u4's explicit playerId 3 beats its "(7)".
        val speakers = JSONArray().put(speaker("u1", "Ali (12)§r")).put(speaker("u2", "Bo").put("speaking", false))
            .put(speaker(" ", "Cy")).put(speaker("u4", "Di (7)").put("playerId", 3))
        assertEquals(listOf("u1" to 12, "u4" to 3), hud(JSONObject().put("speakers", speakers)).speakers.map { it.uuid to it.playerId })
        // "(12)" followed by a space and "§r" still gives 12. A trailing word or a number too
        // large for Int gives 0.
        assertEquals(listOf(12, 0, 0), listOf("Ali (12) §r", "Ali (12) x", "Ali (99999999999)").map(::parseTrailingId))
    }

    @Test
    fun presentConfigFallsBackToServerConfigAndCapsTheRange() {
        // A null object gives the default LauncherConfig.
        assertEquals(LauncherConfig(), parseConfig(null))
        val server = parseConfig(JSONObject().put("server", JSONObject().put("voiceRangeBlocks", 64))).server
        // Fields missing from "server" come from ServerConfig, and a voice range of 64 blocks is
        // capped at 20.
        val expected = ServerConfig.run { ServerEndpoint(minecraftHost, minecraftPort, voiceHost, voicePort, serverId, 20) }
        assertEquals(expected, server)
    }

    @Test
    fun noSessionAnswersGiveNullWithoutAFailureLog() {
        Answer().use { answer ->
            val client = VoiceAuthClient(answer.url)
            // The answers 204, 404 and 409 all mean no session: each gives null and logs nothing.
            for (code in listOf(204, 404, 409)) {
                answer.code = code
                assertNull(client.pollToken("s"))
            }
            answer.code = 401
            assertNull(client.pollTokenByPlayerName("Ali"))
            // Only the 401 is logged under the network tag, and the message is compared up to " at
            // ".
            assertEquals(listOf("voice poll by name 401"), ShadowLog.getLogsForTag("RaldeRexNetwork").map { it.msg.substringBefore(" at ") })
        }
    }

    @Test
    fun revokedAnswerComesBackButActiveBlankTokenDoesNot() {
        Answer(body = """{"active":false,"token":"","uuid":"u"}""").use { answer ->
            val client = VoiceAuthClient(answer.url)
            // An inactive answer is returned even with an empty token, so callers can see the
            // revocation.
            assertEquals(false, client.pollToken("s")?.active)
            answer.body = """{"active":true,"token":" ","uuid":"u"}"""
            // An active answer with a blank token is rejected as null.
            assertNull(client.pollToken("s"))
        }
    }
}
