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
         * Uses longValue, intValue and stringValue helpers on JSONObject instead of opt*; their
         * handling of missing keys is set by those helpers.
         */
        fun fromJson(j: JSONObject) = WallComment(
            id = j.longValue("id"),
            postId = j.longValue("post_id"),
            userId = j.intValue("user_id"),
            content = j.stringValue("content"),
            createdAt = j.stringValue("created_at"),
            username = j.stringValue("username"),
            profilePhoto = j.stringValue("profile_photo"),
            photoStatus = j.stringValue("photo_status"),
        )
    }
}
