package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.GalleryAlbum

/**
 * Click handler that makes this album the target album id for uploads.
 */
private class SelectAlbum(
    private val album: GalleryAlbum,
    private val albumId: MutableState<Int>,
) : () -> Unit {
    override fun invoke(): Unit = setAlbumId(albumId, album.id)
}
