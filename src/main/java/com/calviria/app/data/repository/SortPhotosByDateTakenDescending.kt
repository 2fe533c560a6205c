/*
 * Orders photos by dateTaken, largest first, by swapping the arguments to compareValues, so any
 * null sorts last.
 */
package com.calviria.app.data.repository

import com.calviria.app.data.model.Photo

class SortPhotosByDateTakenDescending : Comparator<Photo> {
    override fun compare(a: Photo, b: Photo): Int {
        return compareValues(b.dateTaken, a.dateTaken)
    }
}
