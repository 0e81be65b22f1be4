/*
 * Maps a list index to the key of the topic at that index, so each topic's key must be distinct.
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.ForumTopic

internal class ForumV2TopicItemKey(
    private val key: (ForumTopic) -> Any,
    private val items: List<ForumTopic>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
