/*
 * Wraps the chat server's JSON API for registration and room access. Each public suspend method
 * builds a JSON body or query, passes it to request, and maps the returned object into model types
 * through their fromJson factories. request builds the URL with endpoint, runs the HTTP exchange
 * on the IO dispatcher and adds the stored bearer token unless told not to. It throws ApiException
 * whenever the status is outside 200..299 or the body lacks ok=true. The server URL is read once
 * at construction, so a changed stored URL needs a new client.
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

class RoomAccessClient(context: Context) {

    private val prefs = AppPreferences(context.applicationContext)
    /**
     * Trailing slashes are trimmed first, so "base/" and "base" both become
     * "base/api/v1/index.php" with no double slash.
     */
    private val apiRoot: String = prefs.serverUrl.trimEnd('/') + "/api/v1/index.php"

    private fun endpoint(
        route: String,
        query: Map<String, Any?> = emptyMap()
    ): String =
        buildString {
            append(apiRoot)
            append("?route=")
            // The route travels as a query parameter and is encoded, so "rooms/access" with
            // room_id 5 yields "?route=rooms%2Faccess&room_id=5".
            append(URLEncoder.encode(route, StandardCharsets.UTF_8))
            query.forEach { (key, value) ->
                append('&')
                append(URLEncoder.encode(key, StandardCharsets.UTF_8))
                append('=')
                // A null value is sent as an empty parameter ("key="), not omitted.
                append(URLEncoder.encode(value?.toString().orEmpty(), StandardCharsets.UTF_8))
            }
        }

    private suspend fun request(
        route: String,
        method: String = "GET",
        query: Map<String, Any?> = emptyMap(),
        body: JSONObject? = null,
        authenticated: Boolean = true
    ): JSONObject = withContext(Dispatchers.IO) {
        val connection = URI(endpoint(route, query)).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "ORISchat-Android/0.2.4")
            if (authenticated) {
                // With no stored token the call fails locally with status 401 before any request
                // is sent.
                if (prefs.token.isBlank()) throw ApiException(401, "Nejste přihlášený.")
                connection.setRequestProperty("Authorization", "Bearer ${prefs.token}")
            }
            if (body != null) {
                // doOutput must be enabled before writing the body, and the body is written before
                // responseCode is read, which is what sends the request.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use {
                    it.write(body.toString().toByteArray(StandardCharsets.UTF_8))
                }
            }

            val code = connection.responseCode
            // errorStream can be null when the server sends no error body, hence the safe calls
            // that fall back to empty text and then "{}".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            // An unparsable body is treated as an empty object so the error branch below still applies.
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrDefault(JSONObject())
            // A 2xx reply still counts as failure unless it carries ok=true; without an "error"
            // field the message names the HTTP status.
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                throw ApiException(
                    status = code,
                    message = json.optString("error", "Server vrátil chybu $code."),
                    code = json.optString("code", "")
                )
            }
            json
        } finally {
            // Runs on success and on every thrown exception, so the connection is always released.
            connection.disconnect()
        }
    }

    suspend fun register(
        username: String,
        email: String,
        password: String,
        passwordConfirm: String,
        gender: String,
        birthDate: String,
        termsAccepted: Boolean
    ): RegistrationResult {
        val body = JSONObject()
            .put("username", username.trim())
            .put("email", email.trim())
            .put("password", password)
            .put("password_confirm", passwordConfirm)
            .put("gender", gender)
            .put("birth_date", birthDate.trim())
            .put("terms_accepted", termsAccepted)
        // Sent without a token because the user has none yet.
        val result = request("auth/register", method = "POST", body = body, authenticated = false)
        return RegistrationResult(
            message = result.optString("message", "Registrace byla dokončena."),
            verificationRequired = result.optBoolean("verification_required", true),
            mailSent = result.optBoolean("mail_sent", true)
        )
    }

    suspend fun categories(): List<RoomCategory> {
        val response = request("rooms/categories")
        // A missing array yields an empty list; an element that is not an object makes
        // getJSONObject throw JSONException.
        val items = response.optJSONArray("categories") ?: JSONArray()
        return (0 until items.length()).map { RoomCategory.fromJson(items.getJSONObject(it)) }
    }

    suspend fun rooms(): List<SecureChatRoom> {
        val response = request("rooms")
        val items = response.optJSONArray("rooms") ?: JSONArray()
        return (0 until items.length()).map { SecureChatRoom.fromJson(items.getJSONObject(it)) }
    }

    suspend fun createTemporaryRoom(categoryId: Int, name: String, description: String, closed: Boolean): Int {
        val body = JSONObject()
            .put("category_id", categoryId)
            .put("name", name.trim())
            .put("description", description.trim())
            .put("access_mode", if (closed) "closed" else "open")
        // optInt yields 0 when the reply has no usable "id".
        return request("rooms", method = "POST", body = body).optInt("id")
    }

    suspend fun requestAccess(roomId: Int): String {
        val body = JSONObject().put("room_id", roomId).put("action", "request")
        // Falls back to "pending" when the reply has no "status".
        return request("rooms/access", method = "POST", body = body).optString("status", "pending")
    }

    suspend fun accessRequests(roomId: Int): List<RoomAccessRequest> {
        val response = request("rooms/access", query = mapOf("room_id" to roomId))
        val items = response.optJSONArray("requests") ?: JSONArray()
        return (0 until items.length()).map { RoomAccessRequest.fromJson(items.getJSONObject(it)) }
    }

    suspend fun decideAccess(roomId: Int, userId: Int, approve: Boolean) {
        val body = JSONObject()
            .put("room_id", roomId)
            .put("user_id", userId)
            .put("action", if (approve) "approve" else "deny")
        // The reply is discarded; success means only that request did not throw.
        request("rooms/access", method = "POST", body = body)
    }
}
