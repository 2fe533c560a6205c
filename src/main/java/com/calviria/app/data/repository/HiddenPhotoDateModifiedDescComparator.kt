package com.calviria.app.data.repository

import com.calviria.app.data.model.Photo

/**
 * Sorts photos newest modified first, as `sortedByDescending { it.dateModified }` in `getHiddenPhotos`.
 */
class HiddenPhotoDateModifiedDescComparator : Comparator<Photo> {
    /**
     * Swapped arguments give descending order. compareValues puts null below any value.
     */
    override fun compare(a: Photo, b: Photo): Int = compareValues(b.dateModified, a.dateModified)
}
