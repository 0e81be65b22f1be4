/*
 * Each property maps to one key of a private SharedPreferences file named "orischat". Writes use
 * apply, so a read right after sees the new value while the disk write happens later. An empty
 * token means there is no session, and the server address defaults to the build's
 * DEFAULT_SERVER_URL.
 */
package cz.melvavio.orischat.data

import android.content.Context
import cz.melvavio.orischat.BuildConfig

/**
 * The app's settings and session, kept in one SharedPreferences file.
 */
class AppPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("orischat", Context.MODE_PRIVATE)

    var token: String
        get() = prefs.getString("token", "").orEmpty()
        set(value) = prefs.edit().putString("token", value).apply()

    var serverUrl: String
        get() = prefs.getString("server_url", BuildConfig.DEFAULT_SERVER_URL).orEmpty()
        set(value) = prefs.edit().putString("server_url", value).apply()

    var notificationsEnabled: Boolean
        get() = prefs.getBoolean("notifications_enabled", true)
        set(value) = prefs.edit().putBoolean("notifications_enabled", value).apply()

    var notificationSilent: Boolean
        get() = prefs.getBoolean("notification_silent", false)
        set(value) = prefs.edit().putBoolean("notification_silent", value).apply()

    var notificationSoundUri: String
        get() = prefs.getString("notification_sound_uri", "").orEmpty()
        set(value) = prefs.edit().putString("notification_sound_uri", value).apply()

    /**
     * Removes only the token; the server address and notification settings stay.
     */
    fun clearSession() {
        prefs.edit().remove("token").apply()
    }
}
