/*
 * Immutable pair of a status string and a message string.
 */
package cz.melvavio.orischat.data

data class FriendshipActionResult(val status: String, val message: String)
