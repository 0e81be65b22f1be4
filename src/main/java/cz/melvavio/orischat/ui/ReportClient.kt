/*
 * Sends a content report to the server as an authenticated JSON POST and turns the reply into a
 * ReportResult. The stored server URL is first rewritten by endpoint() to point at the API index
 * script with a reports route, and the stored token goes out as a bearer credential. A non-2xx
 * status or a reply without a true ok flag becomes an ApiException carrying the status, the
 * server's error text and its code.
 */
package cz.melvavio.orischat.ui

import android.content.Context
import cz.melvavio.orischat.data.ApiException
import cz.melvavio.orischat.data.AppPreferences
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class ReportClient(context: Context) {
    private val prefs = AppPreferences(context.applicationContext)

    // Normalizes the configured server URL to the API index script and appends the reports route.
    private fun endpoint(): String {
        var base = prefs.serverUrl.trim().trimEnd('/')
        base = when {
            base.endsWith("/api/v1/index.php", ignoreCase = true) -> base
            base.endsWith("/api/v1/social.php", ignoreCase = true) -> base.dropLast("/social.php".length) + "/index.php"
            base.endsWith("/api/v1", ignoreCase = true) -> "$base/index.php"
            else -> "$base/api/v1/index.php"
        }
        val route = URLEncoder.encode("reports", StandardCharsets.UTF_8)
        return "$base?route=$route"
    }

    suspend fun submit(contentType: String, targetId: Long, reason: String, details: String): ReportResult = withContext(Dispatchers.IO) {
        val token = prefs.token
        // Fails before any network work when no token is stored, raising an ApiException with
        // status 401.
        if (token.isBlank()) throw ApiException(401, "Nejste přihlášený.")
        val connection = URI(endpoint()).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 20000
            connection.readTimeout = 30000
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("User-Agent", "ORISchat-Android/0.2.3")
            val body = JSONObject()
                .put("content_type", contentType)
                .put("target_id", targetId)
                .put("reason", reason)
                .put("details", details.trim())
            connection.outputStream.use { output -> output.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
            val statusCode = connection.responseCode
            // Error replies are read from errorStream, which may be null; that case and an empty
            // body both end up parsed as an empty JSON object.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A body that is not valid JSON also falls back to an empty object, so the ok check
            // below fails and the default message is used.
            val json = runCatching { JSONObject(if (text.isBlank()) "{}" else text) }.getOrElse { JSONObject() }
            if (statusCode !in 200..299 || !json.optBoolean("ok", false)) {
                throw ApiException(statusCode, json.optString("error", "Hlášení se nepodařilo odeslat."), json.optString("code", ""))
            }
            ReportResult(alreadyReported = json.optBoolean("already_reported", false))
        } finally {
            // Runs both on success and when any exception is thrown.
            connection.disconnect()
        }
    }
}
