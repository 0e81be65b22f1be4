/*
 * Turns a per-post content-type function into an index lookup over the given posts.
 */
package cz.melvavio.orischat.ui

import cz.melvavio.orischat.data.WallPost

class WallFeedContentTypeOf(private val contentType: (WallPost) -> Any?, private val items: List<WallPost>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
