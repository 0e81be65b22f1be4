package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState

import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.ForumBoard
import cz.melvavio.orischat.data.ForumTopic

import kotlinx.coroutines.CoroutineScope

/**
 * Resets title, content and the create dialog only when the API call succeeds, so a failed
 * submission keeps the typed text for another try.
 */
internal suspend fun submitNewTopic(
    creating: MutableState<Boolean>,
    api: ApiClient,
    board: ForumBoard,
    topicTitle: String,
    topicContent: String,
    titleState: MutableState<String>,
    contentState: MutableState<String>,
    showCreate: MutableState<Boolean>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    topics: MutableState<List<ForumTopic>>,
    error: MutableState<String>,
) {
    setCreating(creating, true)
    runCatching { api.createForumTopic(board.id, topicTitle, topicContent) }
        .onSuccess {
            setTitle(titleState, "")
            setContent(contentState, "")
            setShowCreate(showCreate, false)
            reload(scope, loading, api, board, topics, error)
        }
        .onFailure {
            // Falls back to a fixed Czech message when the exception carries no message.
            setError(error, it.message ?: "Téma se nepodařilo založit.")
        }
    // Runs after both success and failure, so the creating flag never stays true once the call
    // returns.
    setCreating(creating, false)
}
