/*
 * Describes one room category with its name, description and icon, read from JSON.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class RoomCategory(
    val id: Int,
    val name: String,
    val description: String,
    val icon: String
) {
    companion object {
        /**
         * Missing fields give id 0 and empty strings, not an exception.
         */
        fun fromJson(json: JSONObject) = RoomCategory(
            id = json.intValue("id"),
            name = json.stringValue("name"),
            description = json.stringValue("description"),
            icon = json.stringValue("icon")
        )
    }
}
