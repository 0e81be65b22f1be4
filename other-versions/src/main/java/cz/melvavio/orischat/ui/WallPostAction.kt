/*
 * Suspend action that posts the given content through ApiClient.createWallPost. On success it
 * clears the wall text and passes the reload value plus one to setReload. On failure it stores the
 * exception message, or an empty string when the message is null.
 */
package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.ApiClient

internal class WallPostAction(
    private val api: ApiClient,
    private val content: String,
    private val wallTextState: MutableState<String>,
    private val reloadState: MutableIntState,
    private val errorState: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        runCatching {
            api.createWallPost(content)
        }.onSuccess {
            setWallText(wallTextState, "")
            setReload(reloadState, reload(reloadState) + 1)
        }.onFailure { e ->
            setError(errorState, e.message ?: "")
        }
    }
}
