package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.GalleryAlbum
import cz.melvavio.orischat.data.GalleryData
import kotlinx.coroutines.CoroutineScope

/**
 * Click handler that reloads the gallery keyed by this album's id as a string, so the key matches
 * what createAlbumAndReload passes.
 */
private class ReloadAlbum(
    private val album: GalleryAlbum,
    private val scope: CoroutineScope,
    private val selectedAlbum: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val client: ApiClient,
    private val userId: Int,
    private val data: MutableState<GalleryData>,
    private val error: MutableState<String>,
) : () -> Unit {
    /**
     * The call uses named arguments, so reordering reload's parameters won't mix up same-typed
     * ones.
     */
    override fun invoke(): Unit = reload(
        scope = scope,
        selectedAlbum = selectedAlbum,
        loading = loading,
        client = client,
        userId = userId,
        data = data,
        error = error,
        key = album.id.toString(),
    )
}
