/*
 * Holds the raw status string from the state request, "none" when absent.
 */
package cz.melvavio.orischat.data

data class FriendshipRelation(
    val status: String
)
