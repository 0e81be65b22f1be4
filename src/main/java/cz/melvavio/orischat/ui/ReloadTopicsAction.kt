/*
 * A function object that holds a board screen's state holders and calls reload with them each time
 * it is invoked. ForumBoardScreen remembers one instance per board.
 */
package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState

import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.ForumBoard
import cz.melvavio.orischat.data.ForumTopic

import kotlinx.coroutines.CoroutineScope

class ReloadTopicsAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val api: ApiClient,
    private val board: ForumBoard,
    private val topics: MutableState<List<ForumTopic>>,
    private val error: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        reload(scope, loading, api, board, topics, error)
    }
}
