/*
 * Tests chat rooms as anna: sending a message in a room, and keeping the current category's rooms
 * when an answer for an earlier category arrives late. For the second test a local proxy forwards
 * each request to the stub with its query, Authorization header and POST body, then returns the
 * stub's status and body. Three latches let the test hold back one answer and release it at a
 * chosen moment.
 */
package cz.melvavio.orischat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import cz.melvavio.orischat.data.AppPreferences
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomsTest {
    private val stub = StubServer(loginAs = "anna")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** Waits for the text outside the input fields, where a message typed but not sent stays. */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun openARoomAndSendAMessage() {
        // The first category's rooms, which list Hlavní pokec, show that the app has loaded.
        waitForText("Hlavní pokec")
        compose.onNodeWithText("Hlavní pokec").performClick()
        waitForText("Ahoj všichni, je tu někdo?")

        compose.onNode(hasSetTextAction() and hasText("Zpráva")).performTextInput("Ahoj Petře, jsem tu.")
        compose.onNodeWithText("Odeslat").performClick()
        waitForText("Ahoj Petře, jsem tu.")
    }

    @Test
    fun aLateAnswerForAnEarlierCategoryLeavesTheRoomsOfTheCurrentOne() {
        // The first load comes straight from the stub; only requests made after serverUrl points
        // to the proxy pass through it.
        waitForText("Hlavní pokec")
        // Between the app and the stub, the answer listing the rooms of "Hry" is held back until
        // those of "Hudba" are shown.
        val arrived = CountDownLatch(1)
        val release = CountDownLatch(1)
        // arrived means the held request reached the proxy, release lets it go, and sent means its
        // answer has been written.
        val sent = CountDownLatch(1)
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A thread pool is needed because the default executor runs handlers on one thread, so the
        // held handler would block the Hudba request too.
        proxy.executor = Executors.newCachedThreadPool()
        proxy.createContext("/") { exchange ->
            val connection = URI(stub.url + exchange.requestURI).toURL().openConnection() as HttpURLConnection
            exchange.requestHeaders.getFirst("Authorization")?.let { connection.setRequestProperty("Authorization", it) }
            if (exchange.requestMethod == "POST") {
                connection.doOutput = true
                connection.outputStream.use { exchange.requestBody.copyTo(it) }
            }
            val code = connection.responseCode
            // A stub error keeps its body on the error stream, so the stream is picked by status.
            val body = (if (code < 300) connection.inputStream else connection.errorStream).use { it.readBytes() }
            // Only the room list of category 2 is held. The trailing & keeps category_id=20 from
            // matching, and it matches only when another parameter follows.
            val held = exchange.requestURI.query.startsWith("route=rooms&") && "category_id=2&" in exchange.requestURI.query
            // The handler waits here, on its pool thread, until release opens.
            if (held) arrived.countDown().also { release.await() }
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            if (held) sent.countDown()
        }
        proxy.start()
        AppPreferences(ApplicationProvider.getApplicationContext()).serverUrl = "http://127.0.0.1:${proxy.address.port}"
        try {
            compose.onNodeWithText("🎮 Hry").performClick()
            compose.waitUntil(10_000) { arrived.count == 0L }
            compose.onNodeWithText("🎵 Hudba").performClick()
            // Hudba's rooms are shown while the Hry answer is still held.
            waitForText("Rock a metal")

            release.countDown()
            sent.await()
            // After the held answer is written, the short sleep and waitForIdle give the app time
            // to receive and apply it before the checks.
            Thread.sleep(500)
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("Rock a metal").fetchSemanticsNodes().isNotEmpty())
            // The late answer for Hry must not replace the list, so Deskovky must be absent.
            assertTrue(compose.onAllNodesWithText("Deskovky").fetchSemanticsNodes().isEmpty())
        } finally {
            // Counted down again so that a handler still blocked is freed when an earlier step
            // fails; counting down an open latch does nothing.
            release.countDown()
            proxy.stop(0)
        }
    }
}
