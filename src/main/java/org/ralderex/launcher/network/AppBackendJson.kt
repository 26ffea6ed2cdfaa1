/*
 * Turns the backend's JSON objects and arrays into launcher data classes without throwing on
 * missing or mistyped fields. Every parser accepts null and then returns the data class's default
 * construction or an empty list. An absent key falls back to a value written here, or to the
 * org.json opt defaults of 0, "" and false. parseConfig hands its nested server and update objects
 * to parseServer and parseVersion, and server fallbacks come from ServerConfig's current values.
 */
package org.ralderex.launcher.network

import org.json.JSONArray
import org.json.JSONObject
import org.ralderex.launcher.data.AppNotification
import org.ralderex.launcher.data.AppVersion
import org.ralderex.launcher.data.HealthSummary
import org.ralderex.launcher.data.LauncherConfig
import org.ralderex.launcher.data.ServerEndpoint
import org.ralderex.launcher.data.Ticket
import org.ralderex.launcher.data.TicketMessage

internal fun parseConfig(json: JSONObject?): LauncherConfig {
    // A null object yields LauncherConfig()'s own defaults, while an object that lacks some keys
    // uses the per-key fallbacks below.
    if (json == null) return LauncherConfig()
    return LauncherConfig(
        appName = json.optString("appName", "PM:BE"),
        primaryLocale = json.optString("primaryLocale", "fa-IR"),
        supportUrl = json.optString("supportUrl", ""),
        mapTilesUrl = json.optString("mapTilesUrl", ""),
        mapMinX = json.optDouble("mapMinX", -3000.0).toFloat(),
        mapMaxX = json.optDouble("mapMaxX", 3000.0).toFloat(),
        mapMinZ = json.optDouble("mapMinZ", -3000.0).toFloat(),
        mapMaxZ = json.optDouble("mapMaxZ", 3000.0).toFloat(),
        server = parseServer(json.optJSONObject("server")),
        update = parseVersion(json.optJSONObject("update"))
    )
}

private fun parseServer(json: JSONObject?): ServerEndpoint {
    if (json == null) return ServerEndpoint()
    return ServerEndpoint(
        minecraftHost = json.optString("minecraftHost", ServerConfig.minecraftHost),
        minecraftPort = json.optInt("minecraftPort", ServerConfig.minecraftPort),
        voiceHost = json.optString("voiceHost", ServerConfig.voiceHost),
        voicePort = json.optInt("voicePort", ServerConfig.voicePort),
        serverId = json.optString("serverId", ServerConfig.serverId),
        voiceRangeBlocks = json.optInt("voiceRangeBlocks", 20).coerceAtMost(20),
        maintenanceMode = json.optBoolean("maintenanceMode", false),
        maintenanceText = json.optString("maintenanceText", "")
    )
}

internal fun parseVersion(json: JSONObject?): AppVersion {
    if (json == null) return AppVersion()
    return AppVersion(
        versionCode = json.optInt("versionCode", 1),
        versionName = json.optString("versionName", "1.0.0"),
        downloadUrl = json.optString("downloadUrl", ""),
        sha256 = json.optString("sha256", ""),
        mandatory = json.optBoolean("mandatory", false),
        notes = json.optString("notes", ""),
        createdAt = json.optLong("createdAt", 0L)
    )
}

internal fun parseHealth(json: JSONObject?): HealthSummary {
    if (json == null) return HealthSummary()
    return HealthSummary(
        onlinePlayers = json.optInt("onlinePlayers", 0),
        voiceMutedPlayers = json.optInt("voiceMutedPlayers", 0),
        recentSpeakingUsers = json.optInt("recentSpeakingUsers", 0),
        openTickets = json.optInt("openTickets", 0),
        updatedAt = json.optLong("updatedAt", 0L)
    )
}

internal fun JSONArray?.toNotificationList(): List<AppNotification> {
    if (this == null) return emptyList()
    // Capacity is preallocated to the array length, and every index adds exactly one entry, so the
    // output is as long as the input.
    return ArrayList<AppNotification>(length()).apply {
        for (index in 0 until length()) {
            // An element that is not an object, such as a number or null, becomes an empty object.
            // It then produces an entry with id 0 and empty strings rather than being skipped.
            val item = optJSONObject(index) ?: JSONObject()
            add(
                AppNotification(
                    id = item.optLong("id"),
                    title = item.optString("title"),
                    body = item.optString("body"),
                    kind = item.optString("kind"),
                    priority = item.optInt("priority"),
                    throttleSeconds = item.optInt("throttleSeconds"),
                    createdAt = item.optLong("createdAt")
                )
            )
        }
    }
}

internal fun JSONArray?.toTicketList(): List<Ticket> {
    if (this == null) return emptyList()
    return ArrayList<Ticket>(length()).apply {
        for (index in 0 until length()) {
            // As with notifications, a non-object element yields a ticket with id 0 and empty
            // fields.
            val item = optJSONObject(index) ?: JSONObject()
            add(
                Ticket(
                    id = item.optLong("id"),
                    deviceId = item.optString("deviceId"),
                    playerUuid = item.optString("playerUuid"),
                    subject = item.optString("subject"),
                    status = item.optString("status"),
                    priority = item.optString("priority"),
                    createdAt = item.optLong("createdAt"),
                    updatedAt = item.optLong("updatedAt")
                )
            )
        }
    }
}

internal fun JSONArray?.toTicketMessageList(): List<TicketMessage> {
    if (this == null) return emptyList()
    return ArrayList<TicketMessage>(length()).apply {
        for (index in 0 until length()) {
            // A non-object element yields a message with zero ids, empty text and staff false.
            val item = optJSONObject(index) ?: JSONObject()
            add(
                TicketMessage(
                    id = item.optLong("id"),
                    ticketId = item.optLong("ticketId"),
                    author = item.optString("author"),
                    message = item.optString("message"),
                    staff = item.optBoolean("staff"),
                    createdAt = item.optLong("createdAt")
                )
            )
        }
    }
}
