/*
 * Immutable user record holding duel and win counts, built from a JSON object through fromJson.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class DuelUser(
    val id: Int, val username: String,
    val profilePhoto: String,
    val duelCount: Int = 0,
    val wins: Int = 0,
) {
    companion object {
        /**
         * All five fields are read from the JSON, so the zero defaults for duelCount and wins
         * never apply here.
         */
        fun fromJson(json: JSONObject) = DuelUser(
            json.intValue("id"), json.stringValue("username"),
            json.stringValue("profile_photo"),
            json.intValue("duel_count"), json.intValue("wins"),
        )
    }
}
