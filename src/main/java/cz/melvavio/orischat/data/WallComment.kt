/*
 * Comment on a wall post, parsed from JSON. Id and post id are Longs, while the author id is an
 * Int.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class WallComment(
    val id: Long,
    val postId: Long,
    val userId: Int,
    val content: String,
    val createdAt: String,
    val username: String,
    val profilePhoto: String,
    val photoStatus: String,
) {
    companion object {
        /**
         * Reads fields through the longValue, intValue and stringValue helpers instead of opt
         * calls, so those helpers decide how missing or malformed keys turn into values.
         */
        fun fromJson(json: JSONObject) = WallComment(
            id = json.longValue("id"),
            postId = json.longValue("post_id"),
            userId = json.intValue("user_id"),
            content = json.stringValue("content"),
            createdAt = json.stringValue("created_at"),
            username = json.stringValue("username"),
            profilePhoto = json.stringValue("profile_photo"),
            photoStatus = json.stringValue("photo_status"),
        )
    }
}
