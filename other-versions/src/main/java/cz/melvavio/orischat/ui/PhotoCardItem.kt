/*
 * Draws one gallery photo as a clickable card in a lazy list. A click passes the photo and the
 * shared selected state to PhotoClick, and PhotoCardContent fills the card from the API client,
 * userId and meId.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.GalleryPhoto

private class PhotoCardItem(
    private val items: List<GalleryPhoto>,
    private val selected: MutableState<GalleryPhoto?>,
    private val api: ApiClient,
    private val userId: Int,
    private val meId: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be within items' bounds.
        val photo = items[index]
        Card(
            modifier = Modifier.clickable(onClick = PhotoClick(photo, selected)),
            content = PhotoCardContent(api, photo, userId, meId),
        )
    }
}
