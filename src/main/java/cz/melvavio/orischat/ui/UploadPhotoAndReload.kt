package cz.melvavio.orischat.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.GalleryData
import kotlinx.coroutines.CoroutineScope

private suspend fun uploadPhotoAndReload(
    uploading: MutableState<Boolean>,
    client: ApiClient,
    uri: Uri,
    albumId: MutableState<Int>,
    caption: MutableState<String>,
    uploadUri: MutableState<Uri?>,
    scope: CoroutineScope,
    selectedAlbum: MutableState<String>,
    loading: MutableState<Boolean>,
    userId: Int,
    data: MutableState<GalleryData>,
    error: MutableState<String>,
) {
    // The uploading flag is set before the call and cleared after either outcome, since
    // runCatching swallows the exception.
    setUploading(uploading, true)
    runCatching {
        // The caption is trimmed, so a caption of only spaces is sent empty.
        client.uploadGalleryPhoto(uri, albumId.value, caption.value.trim())
    }
        .onSuccess {
            // The picked URI is cleared only on success, so a failed upload keeps the selection
            // for a retry.
            setUploadUri(uploadUri, null)
            // An album id of zero or below reloads under the key "0".
            reload(
                scope,
                selectedAlbum,
                loading,
                client,
                userId,
                data,
                error,
                if (albumId.value > 0) albumId.value.toString() else "0",
            )
        }
        .onFailure {
            setError(error, it.message ?: "Fotografii se nepodařilo nahrát.")
        }
    setUploading(uploading, false)
}
