/*
 * Forum board read from JSON, keeping category_id as categoryId and access_level as an unparsed
 * string.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class ForumBoard(
    val id: Int,
    val categoryId: Int,
    val name: String,
    val description: String,
    val accessLevel: String
) {
    companion object {
        /**
         * Each field is read by its snake_case key with no fallback supplied here, so missing keys
         * are handled by intValue and stringValue.
         */
        fun fromJson(json: JSONObject) = ForumBoard(
            id = json.intValue("id"),
            categoryId = json.intValue("category_id"),
            name = json.stringValue("name"),
            description = json.stringValue("description"),
            accessLevel = json.stringValue("access_level")
        )
    }
}
