/*
 * Turns a per-post content-type function into an index-based one, by looking up the post at
 * items[index].
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.ForumPost

internal class ForumV2PostContentType(
    private val contentType: (ForumPost) -> Any?,
    private val items: List<ForumPost>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
