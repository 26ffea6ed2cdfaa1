/*
 * Exposes app settings as properties backed by the private app_preferences SharedPreferences. Each
 * getter reads the stored value or a default, and each setter writes asynchronously with apply().
 */
package org.ralderex.launcher.data

import android.content.Context
import org.ralderex.launcher.util.PlayerNameNormalizer

class AppPreferences(context: Context) {
    private val prefs = context.getSharedPreferences(
        "app_preferences",
        Context.MODE_PRIVATE
    )

    var onboardingDone: Boolean
        get() = prefs.getBoolean("onboarding_done", false)
        set(value) = prefs.edit().putBoolean("onboarding_done", value).apply()

    /**
     * Dark mode, auto-update and notifications default to true; the other flags default to false.
     */
    var darkMode: Boolean
        get() = prefs.getBoolean("dark_mode", true)
        set(value) = prefs.edit().putBoolean("dark_mode", value).apply()

    var autoUpdate: Boolean
        get() = prefs.getBoolean("auto_update", true)
        set(value) = prefs.edit().putBoolean("auto_update", value).apply()

    var notifications: Boolean
        get() = prefs.getBoolean("notifications", true)
        set(value) = prefs.edit().putBoolean("notifications", value).apply()

    var loggingMode: Boolean
        get() = prefs.getBoolean("logging_mode", false)
        set(value) = prefs.edit().putBoolean("logging_mode", value).apply()

    /**
     * The name is normalized both when stored and when read, so a raw value already in storage
     * still comes back normalized.
     */
    var minecraftName: String
        get() = PlayerNameNormalizer.normalize(prefs.getString("minecraft_name", "") ?: "")
        set(value) = prefs.edit().putString(
            "minecraft_name",
            PlayerNameNormalizer.normalize(value)
        ).apply()

    /**
     * Reads 0 when nothing has been saved yet.
     */
    var lastNotificationId: Long
        get() = prefs.getLong("last_notification_id", 0L)
        set(value) = prefs.edit().putLong("last_notification_id", value).apply()
}
