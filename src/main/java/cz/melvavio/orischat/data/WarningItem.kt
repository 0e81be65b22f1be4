package cz.melvavio.orischat.data

import org.json.JSONObject

/**
 * A moderator's warning that the user has to acknowledge before entering the app.
 */
data class WarningItem(
    val id: Int,
    val message: String,
    val moderatorName: String,
    val createdAt: String
) {
    companion object {
        fun fromJson(json: JSONObject) = WarningItem(
            id = json.intValue("id"),
            message = json.stringValue("message"),
            moderatorName = json.stringValue("moderator_name"),
            createdAt = json.stringValue("created_at")
        )
    }
}
