/*
 * Turns a per-board content-type function into the index-based form a lazy list uses, by looking
 * up items[index].
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.ForumBoard

internal class ForumV2BoardContentType(
    private val contentType: (ForumBoard) -> Any?,
    private val items: List<ForumBoard>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
