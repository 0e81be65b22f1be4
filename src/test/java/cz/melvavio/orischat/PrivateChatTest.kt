package cz.melvavio.orischat

import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cz.melvavio.orischat.notifications.MessagePollingService
import org.json.JSONObject
import org.junit.Assert.assertEquals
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

    private fun idOf(username: String) =
        stub.call("auth/me", token = stub.token(username)).getJSONObject("user").getInt("id")

    @Test
    fun writeToAFriendFromThePeopleTab() {
        ActivityScenario.launch(MainActivity::class.java)
        waitForText("Lidé")
        compose.onNodeWithText("Lidé").performClick()
        waitForText("Chat")
        compose.onNodeWithText("Chat").performClick()

        compose.onNode(hasSetTextAction() and hasText("Zpráva")).performTextInput("Ahoj Petře!")
        compose.onNodeWithText("Odeslat").performClick()
        waitForText("Ahoj Petře!")
    }

    @Test
    fun aNewMessageBecomesANotificationThatOpensTheChat() {
        stub.call("messages", JSONObject().put("recipient_id", idOf("anna")).put("message", "Máš chvilku?"), stub.token("petr"))
        val app = ApplicationProvider.getApplicationContext<Application>()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val service = Robolectric.buildService(MessagePollingService::class.java).create().startCommand(0, 1)
        val fromPetr = { notifications.allNotifications.filter { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE) == "petr" } }
        compose.waitUntil(10_000) { fromPetr().isNotEmpty() }
        service.destroy()

        assertEquals(1, fromPetr().size)
        val intent = shadowOf(fromPetr()[0].contentIntent).savedIntent
        assertEquals(idOf("petr"), intent.getIntExtra("friend_id", 0))
        ActivityScenario.launch<MainActivity>(intent)
        waitForText("Máš chvilku?")
    }
}
