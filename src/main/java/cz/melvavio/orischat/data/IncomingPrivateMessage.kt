/*
 * Holds one received private message together with the sender's name and photo, built from a JSON
 * object through the lenient readers in Models.kt.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class IncomingPrivateMessage(
    val id: Long,
    val senderId: Int,
    val senderName: String,
    val message: String,
    val createdAt: String,
    val profilePhoto: String = ""
) {
    companion object {
        /**
         * Absent or null fields become 0 or an empty string, so a missing profile_photo gives the
         * same "" as the constructor default.
         */
        fun fromJson(json: JSONObject) = IncomingPrivateMessage(
            id = json.longValue("id"),
            senderId = json.intValue("sender_id"),
            senderName = json.stringValue("sender_name"),
            message = json.stringValue("message"),
            createdAt = json.stringValue("created_at"),
            profilePhoto = json.stringValue("profile_photo")
        )
    }
}
