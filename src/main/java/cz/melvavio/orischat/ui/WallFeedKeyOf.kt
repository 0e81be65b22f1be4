/*
 * Maps a list index to the key computed for the post at that index.
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.WallPost

class WallFeedKeyOf(private val key: (WallPost) -> Any, private val items: List<WallPost>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
