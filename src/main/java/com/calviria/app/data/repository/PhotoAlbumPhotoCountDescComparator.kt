package com.calviria.app.data.repository

/**
 * Sorts albums by photo count, largest first, as `sortedByDescending { it.count }` in `getAllPhotoAlbums`.
 */
class PhotoAlbumPhotoCountDescComparator : Comparator<PhotoAlbum> {
    /**
     * Swapped arguments give descending order. compareValues puts null below any value.
     */
    override fun compare(a: PhotoAlbum, b: PhotoAlbum): Int = compareValues(b.count, a.count)
}
