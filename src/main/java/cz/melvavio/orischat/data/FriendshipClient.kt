/*
 * Wraps a JSON friendship API at a single endpoint under the server address stored in preferences.
 * Every public call goes through request, which reads the saved token, sends it as a bearer header
 * and runs on the IO dispatcher. It turns any non-2xx status, or a body without ok set to true,
 * into an ApiException. overview and relation send GET queries, while the five changing calls
 * share action, which POSTs the user id as a JSON body and reads back status and message.
 */
package cz.melvavio.orischat.data

import android.content.Context
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class FriendshipClient(context: Context) {
    private val prefs = AppPreferences(context.applicationContext)
    /**
     * The endpoint is built once, when the client is created, so a server address changed later in
     * preferences does not reach an existing client. trimEnd stops a trailing slash in the stored
     * address from producing a double slash before the api path.
     */
    private val endpoint = prefs.serverUrl.trimEnd('/') + "/api/v1/friends.php"

    /**
     * action always comes first, each key and value is URL-encoded, and a null value becomes an
     * empty string, so ("state", user_id=5) yields "?action=state&user_id=5".
     */
    private fun url(action: String, query: Map<String, Any?> = emptyMap()): String {
        val encodedQuery = buildString {
            append("action=")
            append(URLEncoder.encode(action, StandardCharsets.UTF_8))
            query.forEach { (key, value) ->
                append('&')
                append(URLEncoder.encode(key, StandardCharsets.UTF_8))
                append('=')
                append(URLEncoder.encode(value?.toString().orEmpty(), StandardCharsets.UTF_8))
            }
        }
        return "$endpoint?$encodedQuery"
    }

    private suspend fun request(
        action: String,
        method: String = "GET",
        query: Map<String, Any?> = emptyMap(),
        body: JSONObject? = null
    ): JSONObject = withContext(Dispatchers.IO) {
        // The token is read on every call rather than kept, so a login after construction takes
        // effect; a blank token fails with 401 before any network access.
        val token = prefs.token
        if (token.isBlank()) throw ApiException(401, "Nejste přihlášený.")
        val connection = URI(url(action, query)).toURL().openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = 20_000
                readTimeout = 30_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("User-Agent", "ORISchat-Android/0.2.7")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The body is written before responseCode is read below, and reading
                    // responseCode is what gets the reply.
                    outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
                }
            }
            val code = connection.responseCode
            // errorStream can be null for an error with no body, hence the safe calls and orEmpty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An unparsable body is treated as an empty object
            val json = try { JSONObject(text.ifBlank { "{}" }) } catch (_: Throwable) { JSONObject() }
            // A 2xx reply still fails unless the body carries ok set to true; the error and code
            // fields, when present, go into the exception.
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                throw ApiException(
                    code,
                    json.optString("error", "Operace přátelství se nezdařila."),
                    json.optString("code", "")
                )
            }
            json
        } finally {
            // Disconnect runs both on success and on any thrown exception, including the
            // ApiException above.
            connection.disconnect()
        }
    }

    suspend fun overview(): FriendshipOverview {
        val json = request("overview")
        // A missing array is read as empty, so a reply with no incoming key gives an empty list
        // instead of failing.
        fun requests(name: String): List<FriendRequestItem> {
            val array = json.optJSONArray(name) ?: JSONArray()
            return (0 until array.length()).map { FriendRequestItem.fromJson(array.getJSONObject(it)) }
        }
        val friendsArray = json.optJSONArray("friends") ?: JSONArray()
        return FriendshipOverview(
            friends = (0 until friendsArray.length()).map {
                FriendItem.fromJson(friendsArray.getJSONObject(it))
            },
            incoming = requests("incoming"),
            outgoing = requests("outgoing")
        )
    }

    suspend fun relation(userId: Int): FriendshipRelation {
        val json = request("state", query = mapOf("user_id" to userId))
        // A missing relation object and a missing status both fall back to "none".
        return FriendshipRelation(json.optJSONObject("relation")?.optString("status", "none") ?: "none")
    }

    suspend fun sendRequest(userId: Int): FriendshipActionResult =
        action("send", userId)

    suspend fun accept(userId: Int): FriendshipActionResult =
        action("accept", userId)

    suspend fun reject(userId: Int): FriendshipActionResult =
        action("reject", userId)

    suspend fun cancel(userId: Int): FriendshipActionResult =
        action("cancel", userId)

    suspend fun remove(userId: Int): FriendshipActionResult =
        action("remove", userId)

    /**
     * All five changing calls use this POST shape; a missing status defaults to "none" and a
     * missing message to a fixed default.
     */
    private suspend fun action(action: String, userId: Int): FriendshipActionResult {
        val json = request(action, method = "POST", body = JSONObject().put("user_id", userId))
        return FriendshipActionResult(
            status = json.optString("status", "none"),
            message = json.optString("message", "Hotovo.")
        )
    }
}
