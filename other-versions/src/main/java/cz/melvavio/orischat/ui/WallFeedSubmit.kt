/*
 * Posts new wall content through the API; on success it clears the draft and raises the reload
 * counter, and on failure it stores the exception message, or an empty string, as the error.
 */
package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cz.melvavio.orischat.data.ApiClient

private suspend fun wallFeedSubmit(api: ApiClient, content: String, newPost: MutableState<String>, reload: MutableIntState, error: MutableState<String>) {
    runCatching { api.createWallPost(content) }
        .onSuccess {
            setWallFeedNewPost(newPost, "")
            setWallFeedReload(reload, wallFeedReload(reload) + 1)
        }
        .onFailure { setWallFeedError(error, it.message.orEmpty()) }
}
