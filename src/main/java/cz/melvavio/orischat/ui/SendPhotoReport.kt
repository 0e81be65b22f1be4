package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.ApiClient
import cz.melvavio.orischat.data.GalleryPhoto

/**
 * Sends a report for one photo, showing the outcome through the error state even on success.
 */
private suspend fun sendPhotoReport(
    client: ApiClient,
    photo: GalleryPhoto,
    reason: String,
    details: String,
    error: MutableState<String>,
    reportPhoto: MutableState<GalleryPhoto?>,
) {
    runCatching {
        client.reportContent("gallery_photo", photo.id, reason, details)
    }
        .onSuccess { setError(error, "Hlášení bylo odesláno.") }
        .onFailure { setError(error, it.message ?: "Hlášení se nepodařilo odeslat.") }
    // The report dialog closes whether or not sending failed.
    setReportPhoto(reportPhoto, null)
}
