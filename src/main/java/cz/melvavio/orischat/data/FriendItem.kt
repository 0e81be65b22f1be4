/*
 * Carries one friend entry with unread count and last activity, built from a JSON object by
 * fromJson.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

/**
 * The empty-string default for profilePhoto matters only for direct construction, since fromJson
 * always passes the profile_photo value.
 */
data class FriendItem(val id: Int, val username: String, val unread: Int, val lastActive: String, val profilePhoto: String = "") {
    companion object {
        fun fromJson(json: JSONObject) = FriendItem(
            id = json.intValue("id"),
            username = json.stringValue("username"),
            unread = json.intValue("unread"),
            lastActive = json.stringValue("last_active"),
            profilePhoto = json.stringValue("profile_photo")
        )
    }
}
