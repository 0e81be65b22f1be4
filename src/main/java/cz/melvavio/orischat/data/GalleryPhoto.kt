/*
 * Represents one gallery photo with caption, pixel dimensions, byte size and owning album, built
 * from a JSON object by fromJson.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class GalleryPhoto(
    val id: Long,
    val albumId: Int,
    val fileName: String,
    val caption: String,
    val width: Int,
    val height: Int,
    val fileSize: Long,
    val createdAt: String,
    val albumName: String
) {
    companion object {
        /**
         * Maps each snake_case key to its property; id and file_size go through longValue and
         * become Long, while album_id, width and height use intValue.
         */
        fun fromJson(json: JSONObject) = GalleryPhoto(
            id = json.longValue("id"),
            albumId = json.intValue("album_id"),
            fileName = json.stringValue("file_name"),
            caption = json.stringValue("caption"),
            width = json.intValue("width"),
            height = json.intValue("height"),
            fileSize = json.longValue("file_size"),
            createdAt = json.stringValue("created_at"),
            albumName = json.stringValue("album_name")
        )
    }
}
