/*
 * Renders one wall post as a lazy-list item by looking up items[index] and passing WallCard the
 * api, the post, the current meId value and two callbacks.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.WallPost

private class ProfileWallItemContent(
    private val items: List<WallPost>,
    private val api: ApiClient,
    private val reloadState: MutableIntState,
    private val meIdState: MutableIntState,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        WallCard(
            api,
            item,
            meIdValue(meIdState),
            remember { { _: Int -> } },
            remember(reloadState) { { setReload(reloadState, reload(reloadState) + 1) } },
        )
    }
}
