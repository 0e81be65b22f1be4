/*
 * Row of an access request to a room, built from one server JSON object by the companion's parser.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class RoomAccessRequest(
    val userId: Int,
    val username: String,
    val status: String,
    val requestedAt: String,
    val profilePhoto: String,
    val photoStatus: String,
) {
    companion object {
        /**
         * Uses optInt and optString, so any missing key becomes 0 or an empty string instead of
         * throwing.
         */
        fun fromJson(json: JSONObject) = RoomAccessRequest(
            userId = json.optInt("user_id"),
            username = json.optString("username"),
            status = json.optString("status"),
            requestedAt = json.optString("requested_at"),
            profilePhoto = json.optString("profile_photo"),
            photoStatus = json.optString("photo_status"),
        )
    }
}
