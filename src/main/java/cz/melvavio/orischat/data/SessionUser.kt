/*
 * Holds a user's id, name, email and role as read from JSON, with admin status derived from the
 * role.
 */
package cz.melvavio.orischat.data

import org.json.JSONObject

data class SessionUser(
    val id: Int,
    val username: String,
    val email: String,
    val role: String
) {
    /** Admins may delete any wall post. */
    val isAdmin: Boolean
        get() = role == "admin"

    companion object {
        /**
         * A missing role becomes "", which isAdmin treats as non-admin, and the check is
         * case-sensitive, so "Admin" does not count.
         */
        fun fromJson(json: JSONObject) = SessionUser(
            id = json.intValue("id"),
            username = json.stringValue("username"),
            email = json.stringValue("email"),
            role = json.stringValue("role")
        )
    }
}
