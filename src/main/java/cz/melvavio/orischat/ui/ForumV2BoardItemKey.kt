/*
 * Maps a list index to the key of the board at that index, so each board's key must be distinct.
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.ForumBoard

internal class ForumV2BoardItemKey(
    private val key: (ForumBoard) -> Any,
    private val items: List<ForumBoard>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
