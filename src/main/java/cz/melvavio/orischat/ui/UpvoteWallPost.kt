package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.WallPost

private suspend fun upvoteWallPost(
    api: ApiClient,
    post: WallPost,
    onChanged: () -> Unit,
    error: MutableState<String?>,
) {
    // On failure a null message becomes an empty string, not a fallback text.
    runCatching { api.reactToWallPost(post.id, "up") }
        .onSuccess { onChanged() }
        .onFailure { error.value = it.message ?: "" }
}
