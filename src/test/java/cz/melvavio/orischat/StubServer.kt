package cz.melvavio.orischat

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import cz.melvavio.orischat.data.AppPreferences
import java.net.HttpURLConnection
import java.net.URI
import org.json.JSONObject
import org.junit.rules.ExternalResource

/**
 * Starts stubs/server.py on a free 127.0.0.1 port for one test and points the app's server setting
 * at it; with loginAs, the app starts with that user's session stored.
 */
class StubServer(private val loginAs: String? = null) : ExternalResource() {
    private lateinit var process: Process
    lateinit var url: String

    override fun before() {
        // androidx keeps the factory of AndroidViewModels, with the Application it was made for, in a
        // static: drop the one of an earlier test, or the app's view model gets that test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Port 0 makes the server pick a free port, which it reports on its first output line.
        process = ProcessBuilder("python3", "stubs/server.py", "--port", "0").start()
        // This blocks until the server prints its first line; if it exits first, readLine returns
        // null and this throws.
        url = process.inputStream.bufferedReader().readLine().substringAfter("listening on ").trim()
        val prefs = AppPreferences(ApplicationProvider.getApplicationContext())
        prefs.serverUrl = url
        // Logging in goes through call, so serverUrl must be set first.
        if (loginAs != null) prefs.token = token(loginAs)
    }

    override fun after() {
        // The server is ended after each test, so no state carries over to the next one.
        process.destroy()
    }

    /** A session of another user, for what the other side of a job does. */
    fun token(username: String): String =
        call("auth/login", JSONObject().put("username", username).put("password", "heslo123")).getString("token")

    /** One index.php call as the given token's user (a POST when a body is given). */
    fun call(route: String, body: JSONObject? = null, token: String? = null): JSONObject {
        // The route goes into the query string as given, without encoding.
        val connection = URI("$url/api/v1/index.php?route=$route").toURL().openConnection() as HttpURLConnection
        if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Statuses of 300 and above are read from errorStream, so a failed call returns its JSON
        // body instead of throwing.
        val stream = if (connection.responseCode < 300) connection.inputStream else connection.errorStream
        return JSONObject(stream.bufferedReader().use { it.readText() })
    }
}
