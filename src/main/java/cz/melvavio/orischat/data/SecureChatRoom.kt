/*
 * Room as listed together with the caller's access state, parsed from JSON by the companion.
 * toChatRoom then turns it into a plain ChatRoom for code that needs only the room details,
 * dropping the access fields.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class SecureChatRoom(
    val id: Int,
    val categoryId: Int,
    val name: String,
    val description: String,
    val icon: String,
    val roomType: String,
    val categoryName: String,
    val creatorName: String,
    val accessMode: String,
    val accessStatus: String,
    val canEnter: Boolean,
    val isOwner: Boolean,
    val pendingRequests: Int,
) {
    /**
     * Copies only the shared fields. accessMode, accessStatus, canEnter, isOwner and
     * pendingRequests are lost in the conversion.
     */
    fun toChatRoom(): ChatRoom = ChatRoom(
        id = id,
        categoryId = categoryId,
        name = name,
        description = description,
        icon = icon,
        roomType = roomType,
        categoryName = categoryName,
        creatorName = creatorName,
    )

    companion object {
        // A blank icon falls back by access mode, so "closed" gives a lock and any other mode
        // gives a speech bubble. Missing access fields default to open, can_enter true, is_owner
        // false and 0 pending, so a bare room object parses as enterable.
        fun fromJson(json: JSONObject) = SecureChatRoom(
            id = json.optInt("id"),
            categoryId = json.optInt("category_id"),
            name = json.optString("name"),
            description = json.optString("description"),
            icon = json.optString("icon").ifBlank { if (json.optString("access_mode") == "closed") "🔒" else "💬" },
            roomType = json.optString("room_type"),
            categoryName = json.optString("category_name"),
            creatorName = json.optString("creator_name"),
            accessMode = json.optString("access_mode", "open"),
            accessStatus = json.optString("access_status", "open"),
            canEnter = json.optBoolean("can_enter", true),
            isOwner = json.optBoolean("is_owner", false),
            pendingRequests = json.optInt("pending_requests", 0),
        )
    }
}
