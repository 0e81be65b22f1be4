/*
 * One forum post read from JSON by fromJson, carrying the author's username, role and profile
 * photo alongside the post content.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class ForumPost(
    val id: Long,
    val topicId: Long,
    val userId: Int,
    val content: String,
    val createdAt: String,
    val updatedAt: String,
    val username: String,
    val role: String,
    val profilePhoto: String
) {
    companion object {
        /**
         * Post and topic ids are read as Long through longValue, while user_id goes through
         * intValue; created_at and updated_at stay as the raw JSON strings.
         */
        fun fromJson(json: JSONObject) = ForumPost(
            id = json.longValue("id"),
            topicId = json.longValue("topic_id"),
            userId = json.intValue("user_id"),
            content = json.stringValue("content"),
            createdAt = json.stringValue("created_at"),
            updatedAt = json.stringValue("updated_at"),
            username = json.stringValue("username"),
            role = json.stringValue("role"),
            profilePhoto = json.stringValue("profile_photo")
        )
    }
}
