/*
 * Keeps categories and boards in two flat lists rather than nesting boards under categories.
 */
package cz.melvavio.orischat.data

data class ForumOverview(
    val categories: List<ForumCategory>,
    val boards: List<ForumBoard>
)
