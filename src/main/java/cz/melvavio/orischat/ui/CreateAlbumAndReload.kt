package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.GalleryData
import kotlinx.coroutines.CoroutineScope

/**
 * Creates an album from the current name, then closes the create dialog and reloads with the new
 * album's id as the key. Any exception becomes the error message instead of propagating.
 */
private suspend fun createAlbumAndReload(
    client: ApiClient,
    name: MutableState<String>,
    createAlbum: MutableState<Boolean>,
    scope: CoroutineScope,
    selectedAlbum: MutableState<String>,
    loading: MutableState<Boolean>,
    userId: Int,
    data: MutableState<GalleryData>,
    error: MutableState<String>,
) {
    // Runs the upload without try/finally around the flag.
    runCatching { client.createGalleryAlbum(name.value) }
        .onSuccess { albumId ->
            setCreateAlbum(createAlbum, false)
            reload(scope, selectedAlbum, loading, client, userId, data, error, albumId.toString())
        }
        .onFailure { setError(error, it.message ?: "Složku se nepodařilo vytvořit.") }
}
