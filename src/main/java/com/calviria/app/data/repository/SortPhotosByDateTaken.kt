/*
 * Orders photos by dateTaken, smallest first; compareValues puts any null before non-null values.
 */
package com.calviria.app.data.repository

import com.calviria.app.data.model.Photo

class SortPhotosByDateTaken : Comparator<Photo> {
    override fun compare(a: Photo, b: Photo): Int {
        return compareValues(a.dateTaken, b.dateTaken)
    }
}
