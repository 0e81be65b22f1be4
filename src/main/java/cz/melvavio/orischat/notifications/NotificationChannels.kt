/*
 * Creates the app's notification channels: a low-importance, silent, badge-less one for the
 * persistent service notification, and a high-importance message channel with vibration, badges,
 * bubbles and a chosen sound. A channel's sound is fixed once it is created, so the message
 * channel ID is derived from the current sound setting and a new setting yields a new channel.
 * deleteOldMessageChannels then removes every other message channel with the same prefix.
 */
package cz.melvavio.orischat.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import cz.melvavio.orischat.R
import cz.melvavio.orischat.data.AppPreferences
import kotlin.math.abs

object NotificationChannels {
    const val SERVICE_CHANNEL_ID = "orischat_service"
    private const val MESSAGE_PREFIX = "orischat_messages_"

    fun ensureServiceChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            SERVICE_CHANNEL_ID,
            context.getString(R.string.service_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Trvalé upozornění služby, která kontroluje nové soukromé zprávy."
            setSound(null, null)
            setShowBadge(false)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * ID kanálu zpráv se odvozuje z nastavení zvuku, takže při změně zvuku vznikne nový kanál s novým zvukem.
     */
    fun activeMessageChannelId(context: Context): String {
        val prefs = AppPreferences(context)
        // Silent mode takes precedence over any stored URI, and a blank URI maps to the key
        // "default".
        val soundKey = if (prefs.notificationSilent) "silent" else prefs.notificationSoundUri.ifBlank { "default" }
        // Hashing turns an arbitrary URI string into a short numeric suffix, and the same key
        // always gives the same ID.
        val hash = abs(soundKey.hashCode())
        return MESSAGE_PREFIX + hash
    }

    fun ensureMessageChannel(context: Context): String {
        val channelId = activeMessageChannelId(context)
        val prefs = AppPreferences(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        // This mirrors the key choice in activeMessageChannelId, so the sound attached here
        // matches the channel ID. A null sound makes the channel silent.
        val soundUri = when {
            prefs.notificationSilent -> null
            prefs.notificationSoundUri.isNotBlank() -> Uri.parse(prefs.notificationSoundUri)
            else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val channel = NotificationChannel(
            channelId,
            context.getString(R.string.messages_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Nové soukromé zprávy a chatovací bubliny."
            enableVibration(true)
            setShowBadge(true)
            setAllowBubbles(true)
            setSound(soundUri, audioAttributes)
        }
        manager.createNotificationChannel(channel)
        return channelId
    }

    fun deleteOldMessageChannels(context: Context) {
        val active = activeMessageChannelId(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Only channels with the message prefix are deleted, so the service channel and the active
        // message channel remain.
        manager.notificationChannels
            .filter { it.id.startsWith(MESSAGE_PREFIX) && it.id != active }
            .forEach { manager.deleteNotificationChannel(it.id) }
    }

    /**
     * This reports the app-level notification switch through the compat library.
     */
    fun notificationsAllowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()
}
