package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.WallPost

private suspend fun downvoteWallPost(
    api: ApiClient,
    post: WallPost,
    onChanged: () -> Unit,
    error: MutableState<String?>,
) {
    // Same as an upvote but with "down"; a null failure message becomes an empty string.
    runCatching { api.reactToWallPost(post.id, "down") }
        .onSuccess { onChanged() }
        .onFailure { error.value = it.message ?: "" }
}
