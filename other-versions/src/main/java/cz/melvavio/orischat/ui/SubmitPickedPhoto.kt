/*
 * Uploads a picked photo with its trimmed caption and an optional album, keeping the uploading
 * flag raised during the call. On success it clears the caption and bumps the reload counter, and
 * on failure it stores the exception message as the error.
 */
package cz.melvavio.orischat.ui

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.ApiClient

private suspend fun submitPickedPhoto(
    uploading: MutableState<Boolean>,
    api: ApiClient,
    uri: Uri,
    caption: MutableState<String>,
    uploadAlbum: MutableIntState,
    reload: MutableIntState,
    error: MutableState<String>,
) {
    setUploading(uploading, true)
    val result = runCatching {
        val s = captionText(caption).trim()
        // A non-positive album id means the photo is uploaded without an album
        val albumId = uploadAlbumId(uploadAlbum).takeIf { it > 0 }
        api.uploadGalleryPhoto(uri, s, albumId)
    }
    result.onSuccess {
        setCaption(caption, "")
        setReload(reload, reloadCount(reload) + 1)
    }
    result.onFailure { e ->
        setError(error, e.message ?: "")
    }
    // Runs after success and failure alike, because runCatching catches the exception.
    setUploading(uploading, false)
}
