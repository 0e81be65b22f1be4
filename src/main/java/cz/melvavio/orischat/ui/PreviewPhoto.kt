package cz.melvavio.orischat.ui

import androidx.compose.runtime.MutableState
import cz.melvavio.orischat.data.GalleryPhoto

/**
 * Click handler that opens the given photo in the preview state.
 */
private class PreviewPhoto(
    private val photo: GalleryPhoto,
    private val preview: MutableState<GalleryPhoto?>,
) : () -> Unit {
    override fun invoke(): Unit = setPreview(preview, photo)
}
