/*
 * Posts a comment on a wall post; on success it clears the input and refetches the post's comments
 * through load, and on failure it stores the exception message as the error.
 */
package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.WallComment
import cz.melvavio.orischat.data.WallPost
import kotlinx.coroutines.CoroutineScope

private suspend fun postWallComment(
    api: ApiClient,
    post: WallPost,
    text: String,
    input: MutableState<String>,
    scope: CoroutineScope,
    comments: MutableState<List<WallComment>>,
    error: MutableState<String?>,
) {
    runCatching { api.addWallComment(post.id, text) }
        .onSuccess {
            input.value = ""
            // The input is cleared before the refetch, and the list is reloaded from the API
            // instead of appended to locally.
            load(scope, api, post, comments, error)
        }
        .onFailure { error.value = it.message ?: "" }
}
