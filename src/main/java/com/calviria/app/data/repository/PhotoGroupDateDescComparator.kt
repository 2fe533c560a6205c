package com.calviria.app.data.repository

import com.calviria.app.data.model.PhotoGroup

/**
 * Sorts groups newest date first, as `sortedByDescending { it.date }` in `groupPhotosByDate`.
 */
class PhotoGroupDateDescComparator : Comparator<PhotoGroup> {
    /**
     * Swapped arguments give descending order. compareValues puts null below any value.
     */
    override fun compare(a: PhotoGroup, b: PhotoGroup): Int = compareValues(b.date, a.date)
}
