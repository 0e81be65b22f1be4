/*
 * Immutable record built by fromJson from a JSON object whose keys are snake_case forms of the
 * field names.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class FriendRequestItem(
    val id: Int,
    val username: String,
    val profilePhoto: String,
    val photoStatus: String,
    val lastActive: String,
) {
    companion object {
        /**
         * optInt and optString do not throw on missing keys: an absent id becomes 0, and absent
         * strings become empty.
         */
        fun fromJson(json: JSONObject) = FriendRequestItem(
            id = json.optInt("id"),
            username = json.optString("username"),
            profilePhoto = json.optString("profile_photo"),
            photoStatus = json.optString("photo_status"),
            lastActive = json.optString("last_active"),
        )
    }
}
