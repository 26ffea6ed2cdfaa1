// Stand-in for the game's server: the backend HTTP API, the voice UDP relay and the game ping,
// all on 127.0.0.1 with state kept in memory. It answers what the launcher's clients parse.
package org.ralderex.launcher.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

class GameServerStandIn : AutoCloseable {
    class Player(val name: String, val playerId: Int) {
        val uuid: String = UUID.randomUUID().toString()
        var world = "overworld"
        var x = 10f
        var z = 10f
        var yaw = 0f
        var inGame = false
        var muted = false
        var revoked = false
        internal var voiceAddress: SocketAddress? = null
        internal var frames = 0
        internal var spokeAt = 0L
    }

    private class Session(val player: Player) {
        var token: String? = null
        var expiresAt = 0L
    }

    private class Ticket(val id: Long, val deviceId: String, val playerUuid: String, val subject: String, val priority: String) {
        var status = "open"
        val createdAt = seconds()
        var updatedAt = createdAt
        val messages = mutableListOf<JSONObject>()
    }

    private class Reply(val code: Int, val json: JSONObject? = null)

    private val lock = Any()
    private val players = LinkedHashMap<String, Player>()
    private val sessions = LinkedHashMap<String, Session>()
    private val tickets = LinkedHashMap<Long, Ticket>()
    private val notifications = mutableListOf<JSONObject>()
    private var nextTicketMessageId = 1L
    private var version = versionRecord(2, "1.0.1", "", false)
    private var maintenanceText: String? = null

    private lateinit var http: HttpServer
    private lateinit var voice: DatagramSocket
    private lateinit var ping: DatagramSocket

    var httpPort = 0
        private set
    var voicePort = 0
        private set
    var gamePort = 0
        private set
    private val log = CopyOnWriteArrayList<String>()
    val requests: List<String> get() = log

    fun start(): GameServerStandIn {
        val loopback = InetAddress.getByName("127.0.0.1")
        http = HttpServer.create(InetSocketAddress(loopback, 0), 0)
        http.createContext("/") { handle(it) }
        http.start()
        voice = DatagramSocket(InetSocketAddress(loopback, 0))
        ping = DatagramSocket(InetSocketAddress(loopback, 0))
        httpPort = http.address.port
        voicePort = voice.localPort
        gamePort = ping.localPort
        daemon("stand-in-voice") { receiveLoop(voice) { data, from -> synchronized(lock) { onVoice(data, from) } } }
        daemon("stand-in-ping") { receiveLoop(ping) { _, from -> ping.send(DatagramPacket(byteArrayOf(1), 1, from)) } }
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", httpPort.toString())
        return this
    }

    override fun close() {
        if (::http.isInitialized) http.stop(0)
        if (::voice.isInitialized) voice.close()
        if (::ping.isInitialized) ping.close()
    }

    fun closeVoice() = voice.close()

    fun addNotification(title: String, body: String): Long = synchronized(lock) {
        val id = notifications.size + 1L
        notifications += JSONObject().put("id", id).put("title", title).put("body", body).put("kind", "info")
            .put("priority", 1).put("throttleSeconds", 0).put("createdAt", seconds())
        id
    }

    fun publishVersion(versionCode: Int, versionName: String, notes: String, mandatory: Boolean = false) =
        synchronized(lock) { version = versionRecord(versionCode, versionName, notes, mandatory) }

    fun setMaintenance(text: String?) = synchronized(lock) { maintenanceText = text }

    fun player(name: String): Player? = synchronized(lock) { players[name] }

    fun takeOut(name: String) = synchronized(lock) { players.getValue(name).inGame = false }

    fun move(name: String, world: String, x: Float, z: Float, yaw: Float = 0f) = synchronized(lock) {
        val player = players.getValue(name)
        player.world = world
        player.x = x
        player.z = z
        player.yaw = yaw
    }

    fun mute(name: String, muted: Boolean) = synchronized(lock) { players.getValue(name).muted = muted }

    fun revoke(name: String) = synchronized(lock) {
        val player = players.getValue(name)
        player.revoked = true
        player.voiceAddress = null
    }

    fun staffReply(ticketId: Long, message: String) = synchronized(lock) {
        val ticket = tickets.getValue(ticketId)
        addMessage(ticket, "staff", message)
        ticket.status = "answered"
    }

    fun framesFrom(name: String): Int = synchronized(lock) { players[name]?.frames ?: 0 }

    /** The map colour is constant inside a 64-block tile; neighbouring tiles differ by 50 in R, G or B. */
    fun colorAt(world: String, x: Float, z: Float): Int {
        val tx = tileOf(x)
        val tz = tileOf(z)
        val r = 60 + Math.floorMod(Math.floorMod(world.hashCode(), 151) + tx * 50, 151)
        val g = 60 + Math.floorMod(tz * 50, 151)
        val b = 60 + Math.floorMod((tx + tz) * 50, 151)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    // HTTP

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            log += "${exchange.requestMethod} $path"
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = runCatching {
                synchronized(lock) { route(exchange.requestMethod, path, query(exchange.requestURI.rawQuery), body) }
            }.getOrElse { Reply(400) }
            val bytes = reply.json?.toString()?.toByteArray(Charsets.UTF_8)
            if (bytes != null) exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(reply.code, bytes?.size?.toLong() ?: -1L)
            bytes?.let { exchange.responseBody.write(it) }
        } finally {
            exchange.close()
        }
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: String): Reply {
        val get = method == "GET"
        val post = method == "POST"
        val json = if (post) JSONObject(body.ifBlank { "{}" }) else JSONObject()
        return when {
            get && path == "/v1/status" -> Reply(200, JSONObject().put("online", true).put("players", online().size))
            get && path == "/v1/app/config" -> Reply(200, config())
            get && path == "/v1/app/bootstrap" -> Reply(200, bootstrap(query["sinceNotificationId"]?.toLongOrNull() ?: 0L))
            get && path == "/v1/update" -> Reply(200, version)
            post && path == "/v1/tickets" -> openTicket(json)
            get && path == "/v1/tickets" -> Reply(200, JSONObject().put("items", JSONArray(
                tickets.values.filter { it.deviceId == query["deviceId"] }.reversed().map { ticketJson(it) })))
            path.startsWith("/v1/tickets/") && (get || post) -> {
                val ticket = path.removePrefix("/v1/tickets/").toLongOrNull()?.let { tickets[it] }
                val deviceId = if (get) query["deviceId"] else json.optString("deviceId")
                when {
                    ticket == null || ticket.deviceId != deviceId -> Reply(404)
                    get -> Reply(200, JSONObject().put("messages", JSONArray(ticket.messages)))
                    else -> {
                        addMessage(ticket, "player", json.optString("message"))
                        ticket.status = "open"
                        Reply(200, JSONObject().put("ok", true))
                    }
                }
            }
            post && path == "/v1/launcher/session" -> openSession(json)
            get && path == "/v1/launcher/session" -> {
                val session = query["sessionId"]?.let { sessions[it] }
                    ?: query["playerName"]?.let { name -> sessions.values.lastOrNull { it.player.name == name } }
                when {
                    session == null -> Reply(404)
                    session.player.revoked -> Reply(200, inactive(session.player))
                    else -> {
                        if (session.token == null || session.expiresAt - now() < 60_000L) issueToken(session)
                        Reply(200, tokenJson(session))
                    }
                }
            }
            post && path == "/v1/token/refresh" -> {
                val session = sessionByToken(json.optString("token"))
                when {
                    session == null -> Reply(404)
                    session.player.revoked -> Reply(200, inactive(session.player))
                    else -> Reply(200, tokenJson(issueToken(session)))
                }
            }
            post && path == "/v1/hud/state" -> {
                val player = sessionByToken(json.optString("token"))?.player
                when {
                    player == null || player.revoked -> Reply(401)
                    !player.inGame -> Reply(204)
                    else -> Reply(200, hud(player, json.optJSONArray("knownMapTiles")))
                }
            }
            else -> Reply(404)
        }
    }

    private fun config() = JSONObject()
        .put("appName", "RaldeRex").put("primaryLocale", "fa-IR").put("supportUrl", "").put("mapTilesUrl", "")
        .put("mapMinX", -2048).put("mapMaxX", 2048).put("mapMinZ", -2048).put("mapMaxZ", 2048)
        .put("server", JSONObject()
            .put("minecraftHost", "127.0.0.1").put("minecraftPort", gamePort)
            .put("voiceHost", "127.0.0.1").put("voicePort", voicePort)
            .put("serverId", SERVER_ID).put("voiceRangeBlocks", VOICE_RANGE)
            .put("maintenanceMode", maintenanceText != null).put("maintenanceText", maintenanceText ?: ""))
        .put("update", version)

    private fun bootstrap(sinceId: Long) = JSONObject()
        .put("config", config())
        .put("notifications", JSONArray(notifications.filter { it.getLong("id") > sinceId }))
        .put("health", JSONObject()
            .put("onlinePlayers", online().size)
            .put("voiceMutedPlayers", players.values.count { it.muted })
            .put("recentSpeakingUsers", players.values.count { speaking(it) })
            .put("openTickets", tickets.values.count { it.status == "open" })
            .put("updatedAt", seconds()))
        .put("timestamp", seconds())

    private fun openTicket(json: JSONObject): Reply {
        val deviceId = json.optString("deviceId")
        val subject = json.optString("subject")
        val message = json.optString("message")
        if (deviceId.isBlank() || subject.isBlank() || message.isBlank()) return Reply(400)
        val ticket = Ticket(tickets.size + 1L, deviceId, json.optString("playerUuid"), subject, json.optString("priority", "normal"))
        tickets[ticket.id] = ticket
        addMessage(ticket, "player", message)
        return Reply(200, JSONObject().put("id", ticket.id))
    }

    private fun addMessage(ticket: Ticket, author: String, message: String) {
        ticket.updatedAt = seconds()
        ticket.messages += JSONObject().put("id", nextTicketMessageId++).put("ticketId", ticket.id).put("author", author)
            .put("message", message).put("staff", author == "staff").put("createdAt", ticket.updatedAt)
    }

    private fun ticketJson(ticket: Ticket) = JSONObject()
        .put("id", ticket.id).put("deviceId", ticket.deviceId).put("playerUuid", ticket.playerUuid)
        .put("subject", ticket.subject).put("status", ticket.status).put("priority", ticket.priority)
        .put("createdAt", ticket.createdAt).put("updatedAt", ticket.updatedAt)

    private fun openSession(json: JSONObject): Reply {
        val sessionId = json.optString("sessionId")
        val name = json.optString("playerName")
        if (sessionId.isBlank() || name.isBlank()) return Reply(400)
        if (sessionId !in sessions) {
            val player = players.getOrPut(name) { Player(name, players.size + 1) }
            player.inGame = true
            player.revoked = false
            sessions[sessionId] = Session(player)
        }
        return Reply(200, JSONObject().put("ok", true))
    }

    private fun issueToken(session: Session): Session {
        session.token = UUID.randomUUID().toString().replace("-", "")
        session.expiresAt = now() + 10 * 60_000L
        return session
    }

    private fun sessionByToken(token: String): Session? =
        sessions.values.firstOrNull { it.token == token && it.expiresAt > now() }

    private fun inactive(player: Player) =
        JSONObject().put("active", false).put("playerName", player.name).put("uuid", player.uuid)

    private fun tokenJson(session: Session) = JSONObject()
        .put("token", session.token).put("playerName", session.player.name).put("uuid", session.player.uuid)
        .put("serverId", SERVER_ID).put("expiresAt", session.expiresAt).put("muted", session.player.muted)
        .put("voiceRangeBlocks", VOICE_RANGE).put("active", true).put("voiceDisabled", false)

    private fun hud(player: Player, known: JSONArray?): JSONObject {
        val knownKeys = known?.let { keys -> (0 until keys.length()).map { keys.optString(it) } }.orEmpty().toSet()
        val speakers = players.values.filter { it !== player && speaking(it) }.map {
            JSONObject().put("playerName", it.name).put("displayName", it.name).put("uuid", it.uuid)
                .put("playerId", it.playerId).put("speaking", true).put("updatedAt", it.spokeAt)
        }
        return JSONObject()
            .put("playerName", player.name).put("displayName", player.name).put("uuid", player.uuid)
            .put("serverId", SERVER_ID).put("world", player.world)
            .put("x", player.x.toDouble()).put("y", 64).put("z", player.z.toDouble())
            .put("yaw", player.yaw.toDouble()).put("pitch", 0).put("safeZone", false)
            .put("playerId", player.playerId).put("muted", player.muted).put("voiceDisabled", false)
            .put("speakers", JSONArray(speakers))
            .put("mapTiles", JSONArray(tilesAround(player, knownKeys)))
            .put("timestamp", now())
    }

    private fun tilesAround(player: Player, known: Set<String>): List<JSONObject> {
        val centerTileX = tileOf(player.x)
        val centerTileZ = tileOf(player.z)
        val tiles = mutableListOf<JSONObject>()
        for (tz in centerTileZ - 1..centerTileZ + 1) for (tx in centerTileX - 1..centerTileX + 1) {
            val centerX = tx * TILE_BLOCKS + TILE_BLOCKS / 2
            val centerZ = tz * TILE_BLOCKS + TILE_BLOCKS / 2
            // Same format as the client's WorldMapSnapshot.tileKey(), centres printed as Floats.
            if ("$SERVER_ID:${player.world}:0:$tx:$tz:${centerX.toFloat()}:${centerZ.toFloat()}" in known) continue
            val rgb = ByteArray(TILE_PIXELS * TILE_PIXELS * 3)
            for (row in 0 until TILE_PIXELS) for (col in 0 until TILE_PIXELS) {
                val blockX = tx * TILE_BLOCKS + col * BLOCKS_PER_PIXEL
                val blockZ = tz * TILE_BLOCKS + row * BLOCKS_PER_PIXEL
                val color = colorAt(player.world, blockX.toFloat(), blockZ.toFloat())
                val offset = (row * TILE_PIXELS + col) * 3
                rgb[offset] = (color shr 16).toByte()
                rgb[offset + 1] = (color shr 8).toByte()
                rgb[offset + 2] = color.toByte()
            }
            tiles += JSONObject()
                .put("server", SERVER_ID).put("world", player.world).put("zoom", 0).put("tileX", tx).put("tileZ", tz)
                .put("centerX", centerX).put("centerZ", centerZ).put("blocksPerPixel", BLOCKS_PER_PIXEL)
                .put("width", TILE_PIXELS).put("height", TILE_PIXELS).put("version", 1).put("timestamp", 1)
                .put("rgb", Base64.getEncoder().encodeToString(rgb))
        }
        return tiles
    }

    // UDP

    private fun onVoice(data: ByteArray, from: SocketAddress) {
        when {
            data.size == 1 && data[0] == PROBE -> voice.send(DatagramPacket(byteArrayOf(PROBE_ANSWER), 1, from))
            data.isNotEmpty() && data[0] == HELLO -> {
                val player = sessionByToken(data.copyOfRange(1, data.size).toString(Charsets.UTF_8))?.player
                if (player != null && !player.revoked) player.voiceAddress = from
            }
            data.size >= FRAME_HEADER && data[0] == FRAME -> {
                val sender = players.values.firstOrNull { it.voiceAddress == from } ?: return
                if (data.size > FRAME_HEADER) {
                    sender.frames++
                    sender.spokeAt = now()
                }
                if (sender.muted) return
                val uuid = UUID.fromString(sender.uuid)
                ByteBuffer.wrap(data, 1, 16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits)
                players.values.filter { it !== sender }.mapNotNull { it.voiceAddress }
                    .forEach { voice.send(DatagramPacket(data, data.size, it)) }
            }
        }
    }

    private fun receiveLoop(socket: DatagramSocket, onPacket: (ByteArray, SocketAddress) -> Unit) {
        val buffer = ByteArray(4096)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
                onPacket(buffer.copyOf(packet.length), packet.socketAddress)
            } catch (_: IOException) {
                // A closed socket ends the loop; other send or receive errors drop the datagram.
            }
        }
    }

    private fun daemon(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true }.start()

    private fun online() = players.values.filter { it.inGame }

    private fun speaking(player: Player) = now() - player.spokeAt < 3_000L

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private companion object {
        const val SERVER_ID = "survival-1"
        const val VOICE_RANGE = 20
        const val TILE_BLOCKS = 64
        const val TILE_PIXELS = 32
        const val BLOCKS_PER_PIXEL = 2
        const val FRAME_HEADER = 19
        const val HELLO: Byte = 1
        const val FRAME: Byte = 2
        const val PROBE: Byte = 3
        const val PROBE_ANSWER: Byte = 4

        fun now() = System.currentTimeMillis()

        fun seconds() = now() / 1000

        fun tileOf(coordinate: Float) = Math.floorDiv(floor(coordinate).toInt(), TILE_BLOCKS)

        fun versionRecord(code: Int, name: String, notes: String, mandatory: Boolean): JSONObject = JSONObject()
            .put("versionCode", code).put("versionName", name)
            .put("downloadUrl", "http://play.game-server.example:19181/v1/download/launcher-$code.apk")
            .put("sha256", "").put("mandatory", mandatory).put("notes", notes).put("createdAt", seconds())
    }
}
