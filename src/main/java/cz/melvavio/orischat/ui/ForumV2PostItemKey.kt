/*
 * Maps a list index to the key of the post at that index, so keys must be unique.
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.ForumPost

internal class ForumV2PostItemKey(
    private val key: (ForumPost) -> Any,
    private val items: List<ForumPost>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
