package com.calviria.app.data.repository

import com.calviria.app.data.model.PhotoGroup

/**
 * Sorts groups by title, as `sortedBy { it.title }` in `groupPhotosByLocation`.
 */
class PhotoGroupTitleAscComparator : Comparator<PhotoGroup> {
    /**
     * Natural ascending order. compareValues places a null title first.
     */
    override fun compare(a: PhotoGroup, b: PhotoGroup): Int = compareValues(a.title, b.title)
}
