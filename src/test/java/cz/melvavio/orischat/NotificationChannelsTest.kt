/*
 * Checks that message channels follow the sound setting in AppPreferences: each call to
 * ensureMessageChannel creates the channel for the current setting and returns its id. Android
 * fixes a channel's sound once the channel is created, so a changed setting needs a new channel.
 * deleteOldMessageChannels then removes the channels that no longer match the preferences.
 */
package cz.melvavio.orischat

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cz.melvavio.orischat.data.AppPreferences
import cz.melvavio.orischat.notifications.NotificationChannels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationChannelsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = AppPreferences(context)
    private val manager = context.getSystemService(NotificationManager::class.java)

    @Test
    fun eachSoundSettingGetsItsOwnChannelAndOnlyTheActiveOneIsKept() {
        val defaultId = NotificationChannels.ensureMessageChannel(context)
        prefs.notificationSilent = true
        val silentId = NotificationChannels.ensureMessageChannel(context)
        prefs.notificationSilent = false
        prefs.notificationSoundUri = "content://media/internal/audio/media/7"
        val customId = NotificationChannels.ensureMessageChannel(context)

        // Default, silent and custom sound each yield a distinct id.
        assertEquals(3, setOf(defaultId, silentId, customId).size)
        assertNull(manager.getNotificationChannel(silentId).sound)
        assertEquals("content://media/internal/audio/media/7", manager.getNotificationChannel(customId).sound.toString())

        NotificationChannels.ensureServiceChannel(context)
        NotificationChannels.deleteOldMessageChannels(context)
        // The service channel is created first so the test shows it survives the cleanup; of the
        // three message channels only the custom one, which matches the last preferences, remains.
        assertEquals(setOf(NotificationChannels.SERVICE_CHANNEL_ID, customId), manager.notificationChannels.map { it.id }.toSet())
    }
}
