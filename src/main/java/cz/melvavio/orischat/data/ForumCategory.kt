/*
 * Forum category read from JSON by fromJson, keeping access_level as the raw string rather than
 * mapping it to a fixed set of levels.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class ForumCategory(
    val id: Int,
    val name: String,
    val description: String,
    val accessLevel: String
) {
    companion object {
        fun fromJson(json: JSONObject) = ForumCategory(
            id = json.intValue("id"),
            name = json.stringValue("name"),
            description = json.stringValue("description"),
            accessLevel = json.stringValue("access_level")
        )
    }
}
