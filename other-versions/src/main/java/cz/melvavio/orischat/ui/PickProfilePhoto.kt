/*
 * Uploads a picked image through the API while a busy flag is set, then stores either the returned
 * profile or an error message in the supplied states.
 */
package cz.melvavio.orischat.ui

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.UserProfile

private suspend fun pickProfilePhoto(
    uploading: MutableState<Boolean>,
    api: ApiClient,
    uri: android.net.Uri,
    profile: MutableState<UserProfile?>,
    reload: MutableIntState,
    error: MutableState<String?>,
) {
    uploading.value = true
    runCatching { api.uploadProfilePhoto(uri) }
        .onSuccess {
            profile.value = it
            // The counter rises only on success, so a failed upload leaves anything keyed on it
            // unchanged.
            reload.intValue += 1
        }
        .onFailure { ex -> error.value = ex.message ?: "Fotografii se nepodařilo nahrát." }
    // This runs after either branch because runCatching swallows the exception, so the busy flag
    // clears on failure too.
    uploading.value = false
}
