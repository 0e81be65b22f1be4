/*
 * Models one private message between a sender and a recipient, parsed from JSON with the shared
 * lenient readers.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class PrivateMessage(
    val id: Long,
    val senderId: Int,
    val recipientId: Int,
    val message: String,
    val readAt: String,
    val createdAt: String
) {
    companion object {
        /**
         * A missing or null read_at leaves readAt as an empty string, so "" is what stands for no
         * value here.
         */
        fun fromJson(json: JSONObject) = PrivateMessage(
            id = json.longValue("id"),
            senderId = json.intValue("sender_id"),
            recipientId = json.intValue("recipient_id"),
            message = json.stringValue("message"),
            readAt = json.stringValue("read_at"),
            createdAt = json.stringValue("created_at")
        )
    }
}
