/*
 * Renders one album as a filter chip in a lazy list. It is shown selected when selectedAlbumId,
 * read from the shared filter state, equals the album's id, and its clicks go to AlbumFilterClick.
 */
package cz.melvavio.orischat.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import cz.melvavio.orischat.data.GalleryAlbum

private class AlbumChipItem(
    private val items: List<GalleryAlbum>,
    private val filter: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val album = items[index]
        // Selection is worked out again on every recomposition, so the chip follows changes to
        // filter.
        val selected = selectedAlbumId(filter) == album.id
        FilterChip(
            selected = selected,
            onClick = AlbumFilterClick(album, filter),
            label = AlbumChipLabel(album),
        )
    }
}
