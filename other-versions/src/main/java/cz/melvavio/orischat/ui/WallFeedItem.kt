/*
 * Renders the post at a given index as a WallCard, passing the user id read from the shared state
 * and a change callback.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.WallPost

class WallFeedItem(
    private val items: List<WallPost>,
    private val api: ApiClient,
    private val onProfile: (Int) -> Unit,
    private val myIdState: MutableIntState,
    private val reloadState: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val post = items[index]
        WallCard(
            api = api,
            post = post,
            myId = wallFeedMyId(myIdState),
            onProfile = onProfile,
            onChanged = { setWallFeedReload(reloadState, wallFeedReload(reloadState) + 1) },
        )
    }
}
