/*
 * Checks how ApiClient turns refused or malformed answers into ApiException, using the stub server
 * rule and a second, throwaway HttpServer. Each test builds its preferences and its client from
 * the Robolectric application. It points the client at a server through AppPreferences.serverUrl
 * and token, then runs the suspend call through refusal, which fails unless an ApiException comes
 * out.
 */
package cz.melvavio.orischat

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.ApiException
import cz.melvavio.orischat.data.AppPreferences
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule
    val stub = StubServer()

    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val prefs = AppPreferences(context)
    private val api = ApiClient(context)

    /**
     * Runs the suspend call to completion on the test thread and returns the exception so its
     * status and message can be checked; a call that returns normally fails the test.
     */
    private fun refusal(call: suspend () -> Unit): ApiException =
        assertThrows(ApiException::class.java) { runBlocking { call() } }

    @Test
    fun aRefusedCallCarriesTheServersStatusAndMessage() {
        val error = refusal { api.login("petr", "spatne") }
        assertEquals(401, error.status)
        assertEquals("Nesprávné jméno nebo heslo.", error.message)
        // A refused login must leave no token behind.
        assertEquals("", prefs.token)
    }

    @Test
    fun aBlankTokenFailsAs401BeforeAnyRequest() {
        // Nothing listens here: a request that was made would fail with a connection error.
        prefs.serverUrl = "http://127.0.0.1:1"
        assertEquals(401, refusal { api.wall() }.status)
    }

    @Test
    fun a2xxAnswerWithoutOkFails() {
        // Port 0 lets the system pick a free port, which is read back through server.address.port.
        // The handler answers 200 with a body that has posts but no ok field.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = "{\"posts\": []}".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            prefs.serverUrl = "http://127.0.0.1:${server.address.port}"
            prefs.token = "any"
            // The failure carries the HTTP status itself, 200, so a 2xx code alone does not count
            // as success.
            assertEquals(200, refusal { api.wall() }.status)
        } finally {
            // Stopped in finally so the port is released even when the assertion fails.
            server.stop(0)
        }
    }
}
