/*
 * Holds a shorter per-user record: UserProfile's fields without birth date, creation time or the
 * two flags, read by fromJson from snake_case keys.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class UserSummary(
    val id: Int,
    val username: String,
    val gender: String,
    val city: String,
    val region: String,
    val profileMessage: String,
    val profilePhoto: String,
    val lastActive: String,
    val friendStatus: String
) {
    companion object {
        /**
         * Eight arguments are strings, so a swapped pair still compiles but puts values in the
         * wrong fields.
         */
        fun fromJson(json: JSONObject) = UserSummary(
            json.intValue("id"),
            json.stringValue("username"),
            json.stringValue("gender"),
            json.stringValue("city"),
            json.stringValue("region"),
            json.stringValue("profile_message"),
            json.stringValue("profile_photo"),
            json.stringValue("last_active"),
            json.stringValue("friend_status")
        )
    }
}
