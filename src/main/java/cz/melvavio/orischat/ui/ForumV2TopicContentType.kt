/*
 * Turns a per-topic content-type function into the index-based form a lazy list uses, by looking
 * up items[index].
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.ForumTopic

internal class ForumV2TopicContentType(
    private val contentType: (ForumTopic) -> Any?,
    private val items: List<ForumTopic>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
