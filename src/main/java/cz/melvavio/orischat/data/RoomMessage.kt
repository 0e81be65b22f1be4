/*
 * Represents one message posted in a room, carrying the poster's username and role alongside the
 * room and user ids.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class RoomMessage(
    val id: Long,
    val roomId: Int,
    val userId: Int,
    val message: String,
    val createdAt: String,
    val username: String,
    val role: String
) {
    companion object {
        /**
         * An id sent as text such as "17" still parses, and one that cannot be parsed becomes 0.
         */
        fun fromJson(json: JSONObject) = RoomMessage(
            id = json.longValue("id"),
            roomId = json.intValue("room_id"),
            userId = json.intValue("user_id"),
            message = json.stringValue("message"),
            createdAt = json.stringValue("created_at"),
            username = json.stringValue("username"),
            role = json.stringValue("role")
        )
    }
}
