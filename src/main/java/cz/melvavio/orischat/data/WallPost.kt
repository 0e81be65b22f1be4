/*
 * Represents one wall post with its author's username and photo, separate up and down counts and a
 * my_reaction string, all read by fromJson from snake_case keys.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class WallPost(
    val id: Long,
    val userId: Int,
    val content: String,
    val createdAt: String,
    val updatedAt: String,
    val username: String,
    val profilePhoto: String,
    val upCount: Int,
    val downCount: Int,
    val myReaction: String
) {
    companion object {
        /**
         * The post id goes through longValue while user_id uses intValue, so the two ids differ in
         * width.
         */
        fun fromJson(json: JSONObject) = WallPost(
            json.longValue("id"),
            json.intValue("user_id"),
            json.stringValue("content"),
            json.stringValue("created_at"),
            json.stringValue("updated_at"),
            json.stringValue("username"),
            json.stringValue("profile_photo"),
            json.intValue("up_count"),
            json.intValue("down_count"),
            json.stringValue("my_reaction")
        )
    }
}
