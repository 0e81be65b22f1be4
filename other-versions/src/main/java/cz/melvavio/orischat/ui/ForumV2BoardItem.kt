/*
 * Renders one forum board as a row of a lazy list: it takes the board at the given index and shows
 * it in a full-width clickable Card with 8 dp of space below. ForumBoardCardContent draws the card
 * body. A click runs a ForumBoardClick built from the board, the coroutine scope, the api and the
 * shared state holders for selection, info, loading, topics and error.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.ForumBoard
import kotlinx.coroutines.CoroutineScope

internal class ForumV2BoardItem(
    private val items: List<ForumBoard>,
    private val scope: CoroutineScope,
    private val api: ApiClient,
    private val selectedBoard: MutableState<ForumBoard?>,
    private val info: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val topics: MutableState<List<cz.melvavio.orischat.data.ForumTopic>>,
    private val error: MutableState<String?>
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // Reads the list directly, so an index outside 0 until items.size throws.
        val board = items[index]
        // Only board, scope and api are keys, so a new handler is built only when one of them
        // changes; the state holders passed in on that build are the ones it keeps.
        val onClick = remember(board, scope, api) {
            ForumBoardClick(
                board,
                selectedBoard,
                info,
                scope,
                loading,
                api,
                topics,
                error
            )
        }
        Card(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).clickable(onClick = onClick)
        ) {
            ForumBoardCardContent(board)
        }
    }
}
