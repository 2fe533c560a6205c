package com.calviria.app.data.repository

/**
 * Sorts smart albums by count, largest first, as `sortedByDescending { it.count }` in `getSmartAlbums`.
 */
class SmartAlbumCountDescComparator : Comparator<SmartAlbum> {
    /**
     * Swapped arguments give descending order. compareValues puts null below any value.
     */
    override fun compare(a: SmartAlbum, b: SmartAlbum): Int = compareValues(b.count, a.count)
}
