/*
 * Bundles one gallery view: owner details, photo totals, the selected album and its album and
 * photo lists.
 */
package cz.melvavio.orischat.data

data class GalleryData(
    val ownerId: Int,
    val ownerName: String,
    val isOwner: Boolean,
    val totalPhotos: Int,
    val unfiledCount: Int,
    val selectedAlbum: String,
    val albums: List<GalleryAlbum>,
    val photos: List<GalleryPhoto>
)
