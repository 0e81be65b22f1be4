/*
 * Renders one forum post of a lazy list as a plain Card with no click handling, passing the post
 * at the index and the shared meId state to ForumPostCardContent.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import cz.melvavio.orischat.data.ForumPost

internal class ForumV2PostItem(
    private val items: List<ForumPost>,
    private val meId: MutableIntState
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val post = items[index]
        Card {
            ForumPostCardContent(post, meId)
        }
    }
}
