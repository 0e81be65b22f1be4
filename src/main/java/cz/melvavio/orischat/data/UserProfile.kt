/*
 * Models one user's full profile, built by fromJson from a JSON object whose snake_case keys map
 * onto the camelCase properties, with all dates kept as strings.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class UserProfile(
    val id: Int,
    val username: String,
    val gender: String,
    val city: String,
    val region: String,
    val birthDate: String,
    val profileMessage: String,
    val profilePhoto: String,
    val lastActive: String,
    val createdAt: String,
    val friendStatus: String,
    val isSelf: Boolean,
    val isFriend: Boolean
) {
    companion object {
        /**
         * Arguments are positional and ten of them are strings, so their order must track the
         * constructor exactly; a swapped pair would still compile but fill the wrong fields.
         */
        fun fromJson(json: JSONObject) = UserProfile(
            json.intValue("id"),
            json.stringValue("username"),
            json.stringValue("gender"),
            json.stringValue("city"),
            json.stringValue("region"),
            json.stringValue("birth_date"),
            json.stringValue("profile_message"),
            json.stringValue("profile_photo"),
            json.stringValue("last_active"),
            json.stringValue("created_at"),
            json.stringValue("friend_status"),
            json.boolValue("is_self"),
            json.boolValue("is_friend")
        )
    }
}
