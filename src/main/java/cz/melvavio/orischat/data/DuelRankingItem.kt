/*
 * One user's ranking row with duel and win counts read from JSON by fromJson, plus a win
 * percentage computed from them.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class DuelRankingItem(
    val id: Int,
    val username: String,
    val profilePhoto: String,
    val duelCount: Int,
    val wins: Int
) {
    /**
     * The result is truncated, not rounded: 2 wins in 3 duels gives 66, and zero duels gives 0
     * instead of dividing by zero.
     */
    val winPercent: Int
        get() = if (duelCount > 0) (wins * 100.0 / duelCount).toInt() else 0

    companion object {
        fun fromJson(json: JSONObject) = DuelRankingItem(
            id = json.intValue("id"),
            username = json.stringValue("username"),
            profilePhoto = json.stringValue("profile_photo"),
            duelCount = json.intValue("duel_count"),
            wins = json.intValue("wins")
        )
    }
}
