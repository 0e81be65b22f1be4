/*
 * Tests private messages as anna, both through the UI and through the polling service's
 * notifications. The empty compose rule lets each test launch MainActivity itself with
 * ActivityScenario. This way the second test can seed messages and run the service before any
 * activity exists. Messages are sent straight to the stub with the senders' tokens, and user ids
 * are looked up through auth/me.
 */
package cz.melvavio.orischat

import android.app.Application
import android.app.NotificationManager
import android.content.pm.ShortcutManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import cz.melvavio.orischat.notifications.MessagePollingService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivateChatTest {
    private val stub = StubServer(loginAs = "anna")
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** Waits for the text outside the input fields, where a message typed but not sent stays. */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Returns the stub's id for the user, read from auth/me with that user's own token.
     */
    private fun idOf(username: String) =
        stub.call("auth/me", token = stub.token(username)).getJSONObject("user").getInt("id")

    @Test
    fun writeToAFriendFromThePeopleTab() {
        // Launched here rather than by the rule, which creates no activity.
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Lidé")
        compose.onNodeWithText("Lidé").performClick()
        waitForText("Chat")
        // Opens the chat of the first friend listed.
        compose.onNodeWithText("Chat").performClick()

        compose.onNode(hasSetTextAction() and hasText("Zpráva")).performTextInput("Ahoj Petře!")
        compose.onNodeWithText("Odeslat").performClick()
        // waitForText skips input fields, so this passes only once the sent message shows in the
        // conversation.
        waitForText("Ahoj Petře!")
    }

    @Test
    fun aNewMessageBecomesANotificationThatOpensTheChat() {
        // petr and jana each send anna one message before the service starts, so the service can
        // find both.
        stub.call("messages", JSONObject().put("recipient_id", idOf("anna")).put("message", "Máš chvilku?"), stub.token("petr"))
        stub.call("messages", JSONObject().put("recipient_id", idOf("anna")).put("message", "Ahoj Anno!"), stub.token("jana"))
        val app = ApplicationProvider.getApplicationContext<Application>()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // create and startCommand drive the service through its lifecycle as the system would,
        // with start id 1.
        val service = Robolectric.buildService(MessagePollingService::class.java).create().startCommand(0, 1)
        // Filters by the notification title so that petr's notification does not count.
        val fromJana = { notifications.allNotifications.filter { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE) == "jana" } }
        compose.waitUntil(10_000) { fromJana().isNotEmpty() }
        // Destroyed once jana's notification is there, which ends the polling before the counts
        // are checked.
        service.destroy()

        // One message from jana must give exactly one notification.
        assertEquals(1, fromJana().size)
        // The system's own list: androidx's copies of it don't carry the long-lived flag.
        val shortcut = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single { it.id == fromJana()[0].shortcutId }
        assertTrue(shortcut.isLongLived)
        // The shortcut's intent carries jana's id as friend_id, the same key that the
        // notification's tap intent carries.
        assertEquals(idOf("jana"), shortcut.intent!!.getIntExtra("friend_id", 0))
        // The shadow exposes the Intent saved inside the PendingIntent.
        val intent = shadowOf(fromJana()[0].contentIntent).savedIntent
        assertEquals(idOf("jana"), intent.getIntExtra("friend_id", 0))

        // petr's chat is open when jana's notification is tapped.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitForText("Lidé")
        compose.onNodeWithText("Lidé").performClick()
        waitForText("Chat")
        compose.onNodeWithText("Chat").performClick()
        waitForText("Máš chvilku?")
        // Delivers the tapped notification's intent to the already running activity through
        // onNewIntent, as a tap does while the activity is open.
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        waitForText("Ahoj Anno!")
        // Switching chats must drop petr's messages from the screen.
        compose.onNodeWithText("Máš chvilku?").assertDoesNotExist()
        compose.onNode(hasSetTextAction() and hasText("Zpráva")).performTextInput("Ahoj Jano!")
        compose.onNodeWithText("Odeslat").performClick()
        // The reply must go to jana's chat and show there.
        waitForText("Ahoj Jano!")
    }
}
