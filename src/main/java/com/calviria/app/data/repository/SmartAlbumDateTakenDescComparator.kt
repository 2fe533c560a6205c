package com.calviria.app.data.repository

import com.calviria.app.data.model.Photo

/**
 * Sorts photos newest taken first, as `sortedByDescending { it.dateTaken }` in `getSmartAlbums`.
 */
class SmartAlbumDateTakenDescComparator : Comparator<Photo> {
    /**
     * Swapped arguments give descending order. compareValues puts null below any value.
     */
    override fun compare(a: Photo, b: Photo): Int = compareValues(b.dateTaken, a.dateTaken)
}
