package cz.melvavio.orischat.data

import org.json.JSONObject

/**
 * One duel of the signed-in voter; finished once the vote is cast.
 */
data class DuelItem(val id: Int, val finished: Boolean) {
    companion object {
        fun fromJson(json: JSONObject) = DuelItem(
            id = json.intValue("id"),
            finished = json.boolValue("finished")
        )
    }
}
