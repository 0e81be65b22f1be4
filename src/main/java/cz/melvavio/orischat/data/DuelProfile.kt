/*
 * Participant in a duel, built from a JSON object by fromJson, which maps the snake_case keys onto
 * the properties.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class DuelProfile(
    val id: Int,
    val username: String,
    val profilePhoto: String
) {
    companion object {
        fun fromJson(json: JSONObject) = DuelProfile(
            id = json.intValue("id"),
            username = json.stringValue("username"),
            profilePhoto = json.stringValue("profile_photo")
        )
    }
}
