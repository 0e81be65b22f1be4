/*
 * Holds one forum topic, built from a server JSON object by fromJson, which maps each snake_case
 * key such as board_id or last_post_at to its camelCase property.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class ForumTopic(
    val id: Long,
    val boardId: Int,
    val userId: Int,
    val title: String,
    val isLocked: Boolean,
    val isPinned: Boolean,
    val createdAt: String,
    val lastPostAt: String,
    val username: String,
    val postCount: Int
) {
    companion object {
        /**
         * The id is read with longValue and the other counters with intValue; createdAt and
         * lastPostAt stay as the raw strings, so no date parsing happens here.
         */
        fun fromJson(json: JSONObject) = ForumTopic(
            id = json.longValue("id"),
            boardId = json.intValue("board_id"),
            userId = json.intValue("user_id"),
            title = json.stringValue("title"),
            isLocked = json.boolValue("is_locked"),
            isPinned = json.boolValue("is_pinned"),
            createdAt = json.stringValue("created_at"),
            lastPostAt = json.stringValue("last_post_at"),
            username = json.stringValue("username"),
            postCount = json.intValue("post_count")
        )
    }
}
