/*
 * Describes one gallery album and its photo count, parsed from JSON by fromJson using the id, name
 * and photo_count keys.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class GalleryAlbum(val id: Int, val name: String, val photoCount: Int) {
    companion object {
        fun fromJson(json: JSONObject) = GalleryAlbum(
            id = json.intValue("id"),
            name = json.stringValue("name"),
            photoCount = json.intValue("photo_count")
        )
    }
}
