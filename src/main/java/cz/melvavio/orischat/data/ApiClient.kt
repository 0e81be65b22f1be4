/*
 * Every call except report goes through request, which builds the URL from the stored server
 * address and sends JSON with the stored bearer token on the IO dispatcher. It either returns the
 * parsed reply or throws ApiException. login is the only route sent without a token, and it stores
 * the token the server returns, which every other call then needs; logout drops it. Arrays in
 * replies are read with list, and a missing object falls back to an empty one, so model parsers
 * get empty input rather than null.
 */
package cz.melvavio.orischat.data

import android.content.Context
import android.net.Uri
import cz.melvavio.orischat.BuildConfig
import cz.melvavio.orischat.ui.ReportClient
import cz.melvavio.orischat.ui.ReportResult
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's calls to its server, one route each of <server>/api/v1/index.php.
 */
class ApiClient(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = AppPreferences(appContext)

    private fun endpoint(route: String, query: Map<String, Any?>): String = buildString {
        append(prefs.serverUrl.trimEnd('/'))
        append("/api/v1/index.php?route=")
        append(URLEncoder.encode(route, StandardCharsets.UTF_8))
        query.forEach { (key, value) ->
            append('&')
            append(URLEncoder.encode(key, StandardCharsets.UTF_8))
            append('=')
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
        // Checked before any connection is opened, so a missing token fails at once with status
        // 401.
        if (authenticated && prefs.token.isBlank()) throw ApiException(401, "Nejste přihlášený.")
        val connection = URI(endpoint(route, query)).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Waits up to 20 seconds to connect and 30 seconds for each read.
            connection.connectTimeout = 20_000
            connection.readTimeout = 30_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "ORISchat-Android/${BuildConfig.VERSION_NAME}")
            if (authenticated) connection.setRequestProperty("Authorization", "Bearer ${prefs.token}")
            // Only requests with a body switch to output and send it as UTF-8 JSON; the others
            // send no body.
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
            }
            // Reading responseCode performs the request. Connection failures throw the IOException
            // from HttpURLConnection, not ApiException.
            val code = connection.responseCode
            // errorStream can be null. In that case the text is empty and the body is treated as
            // "{}".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A body that isn't a JSON object becomes an empty object. Even a 200 reply then fails
            // the ok check and gets the generic message naming the status.
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrDefault(JSONObject())
            // Success needs both a 2xx status and "ok": true in the body.
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                throw ApiException(code, json.optString("error", "Server vrátil chybu $code."), json.optString("code", ""))
            }
            json
        } finally {
            // Runs on success and on every thrown error.
            connection.disconnect()
        }
    }

    /**
     * A missing array reads as an empty list. Each element must be an object, or getJSONObject
     * throws.
     */
    private fun <T> JSONObject.list(name: String, parse: (JSONObject) -> T): List<T> {
        val items = optJSONArray(name) ?: JSONArray()
        return (0 until items.length()).map { parse(items.getJSONObject(it)) }
    }

    suspend fun login(identity: String, password: String): SessionUser {
        val body = JSONObject().put("username", identity).put("password", password)
        val json = request("auth/login", "POST", body = body, authenticated = false)
        // A reply without a token stores an empty string, after which every authenticated call
        // fails with the local 401.
        prefs.token = json.optString("token")
        return SessionUser.fromJson(json.optJSONObject("user") ?: JSONObject())
    }

    suspend fun me(): SessionUser =
        SessionUser.fromJson(request("auth/me").optJSONObject("user") ?: JSONObject())

    /** The server is told best-effort; the stored session is dropped either way. */
    suspend fun logout() {
        // Sent while the token is still stored, because clearing it first would make request stop
        // before reaching the server.
        runCatching { request("auth/logout", "POST") }
        prefs.clearSession()
    }

    suspend fun warnings(): List<WarningItem> = request("warnings").list("warnings", WarningItem::fromJson)

    suspend fun acknowledgeWarning(id: Int) {
        request("warnings/ack", "POST", body = JSONObject().put("warning_id", id))
    }

    suspend fun categories(): List<RoomCategory> =
        request("rooms/categories").list("categories", RoomCategory::fromJson)

    suspend fun rooms(query: String, category: Int, onlyFavorites: Boolean): List<ChatRoom> {
        // The search text is trimmed, favorites go as 1 or 0, and category is sent as given.
        val params = mapOf("q" to query.trim(), "category_id" to category, "favorites" to if (onlyFavorites) 1 else 0)
        // Each room is parsed as a SecureChatRoom and converted to a ChatRoom.
        return request("rooms", query = params).list("rooms") { SecureChatRoom.fromJson(it).toChatRoom() }
    }

    suspend fun roomMessages(roomId: Int): List<RoomMessage> =
        request("rooms/messages", query = mapOf("room_id" to roomId)).list("messages", RoomMessage::fromJson)

    suspend fun sendRoomMessage(roomId: Int, message: String) {
        request("rooms/messages", "POST", body = JSONObject().put("room_id", roomId).put("message", message))
    }

    suspend fun friends(): List<FriendItem> = request("friends").list("friends", FriendItem::fromJson)

    suspend fun privateMessages(friendId: Int): List<PrivateMessage> =
        request("messages", query = mapOf("friend_id" to friendId)).list("messages", PrivateMessage::fromJson)

    suspend fun sendPrivateMessage(friendId: Int, message: String) {
        request("messages", "POST", body = JSONObject().put("recipient_id", friendId).put("message", message))
    }

    /** Unread private messages to the signed-in user with an id above afterId. */
    suspend fun incomingMessages(afterId: Long): List<IncomingPrivateMessage> =
        request("messages/incoming", query = mapOf("after_id" to afterId)).list("messages", IncomingPrivateMessage::fromJson)

    suspend fun searchProfiles(query: String): List<UserSummary> =
        request("profiles/search", query = mapOf("q" to query.trim())).list("users", UserSummary::fromJson)

    suspend fun profile(userId: Int): UserProfile =
        UserProfile.fromJson(request("profile", query = mapOf("user_id" to userId)).optJSONObject("profile") ?: JSONObject())

    suspend fun profileWall(userId: Int): List<WallPost> =
        request("profile/wall", query = mapOf("user_id" to userId)).list("posts", WallPost::fromJson)

    suspend fun postWall(userId: Int, content: String) {
        request("profile/wall", "POST", body = JSONObject().put("user_id", userId).put("content", content))
    }

    suspend fun wall(): List<WallPost> = request("wall").list("posts", WallPost::fromJson)

    suspend fun createWallPost(content: String) {
        request("wall", "POST", body = JSONObject().put("content", content))
    }

    suspend fun deleteWallPost(postId: Long) {
        request("wall/delete", "POST", body = JSONObject().put("post_id", postId))
    }

    suspend fun reactToWallPost(postId: Long, reaction: String) {
        request("wall/react", "POST", body = JSONObject().put("post_id", postId).put("reaction", reaction))
    }

    /**
     * Doesn't go through request. A ReportClient is built from the application context on each
     * call.
     */
    internal suspend fun report(contentType: String, targetId: Long, reason: String, details: String): ReportResult =
        ReportClient(appContext).submit(contentType, targetId, reason, details)

    /** A stored path resolved against the server; absolute URLs stay as they are, blank stays blank. */
    fun mediaUrl(path: String): String = when {
        path.isBlank() || path.startsWith("http://") || path.startsWith("https://") -> path
        else -> prefs.serverUrl.trimEnd('/') + "/" + path.trimStart('/')
    }

    suspend fun gallery(userId: Int, album: String): GalleryData {
        val json = request("gallery", query = mapOf("user_id" to userId, "album" to album))
        return GalleryData(
            ownerId = json.intValue("owner_id"),
            ownerName = json.stringValue("owner_name"),
            isOwner = json.boolValue("is_owner"),
            totalPhotos = json.intValue("total_photos"),
            unfiledCount = json.intValue("unfiled_count"),
            selectedAlbum = json.stringValue("selected_album"),
            albums = json.list("albums", GalleryAlbum::fromJson),
            photos = json.list("photos", GalleryPhoto::fromJson)
        )
    }

    suspend fun uploadGalleryPhoto(uri: Uri, albumId: Int, caption: String) {
        // Reads the whole file into memory on the IO dispatcher. A null stream from the resolver
        // becomes an ApiException with status 0.
        val bytes = withContext(Dispatchers.IO) {
            appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } ?: throw ApiException(0, "Fotografii se nepodařilo přečíst.")
        val body = JSONObject()
            .put("album_id", albumId)
            .put("caption", caption)
            .put("file_name", uri.lastPathSegment.orEmpty())
            .put("image", Base64.getEncoder().encodeToString(bytes))
        request("gallery/upload", "POST", body = body)
    }

    /** Returns the new album's id. */
    suspend fun createGalleryAlbum(name: String): Int =
        request("gallery/albums", "POST", body = JSONObject().put("name", name.trim())).intValue("id")

    suspend fun duels(): List<DuelItem> = request("duels").list("duels", DuelItem::fromJson)

    suspend fun duelPair(duelId: Int): DuelPair {
        // A missing "first" or "second" object is parsed from an empty object rather than failing.
        val json = request("duels/pair", query = mapOf("duel_id" to duelId))
        return DuelPair(
            DuelProfile.fromJson(json.optJSONObject("first") ?: JSONObject()),
            DuelProfile.fromJson(json.optJSONObject("second") ?: JSONObject())
        )
    }

    suspend fun voteDuel(winnerId: Int, comment: String) {
        request("duels/vote", "POST", body = JSONObject().put("winner_id", winnerId).put("comment", comment))
    }

    suspend fun duelRanking(): List<DuelRankingItem> =
        request("duels/ranking").list("ranking", DuelRankingItem::fromJson)

    suspend fun forumIndex(): ForumOverview {
        // Both lists come from one reply.
        val json = request("forum")
        return ForumOverview(json.list("categories", ForumCategory::fromJson), json.list("boards", ForumBoard::fromJson))
    }

    suspend fun forumTopics(boardId: Int): List<ForumTopic> =
        request("forum/topics", query = mapOf("board_id" to boardId)).list("topics", ForumTopic::fromJson)

    suspend fun createForumTopic(boardId: Int, title: String, content: String) {
        // Title and content are trimmed before sending.
        request("forum/topics", "POST", body = JSONObject().put("board_id", boardId).put("title", title.trim()).put("content", content.trim()))
    }

    suspend fun forumPosts(topicId: Long): List<ForumPost> =
        request("forum/posts", query = mapOf("topic_id" to topicId)).list("posts", ForumPost::fromJson)

    suspend fun replyForum(topicId: Long, content: String) {
        request("forum/posts", "POST", body = JSONObject().put("topic_id", topicId).put("content", content.trim()))
    }
}
