/*
 * Orders photos by size, smallest first; compareValues puts any null before non-null values.
 */
package com.calviria.app.data.repository

import com.calviria.app.data.model.Photo

class SortPhotosBySize : Comparator<Photo> {
    override fun compare(a: Photo, b: Photo): Int {
        return compareValues(a.size, b.size)
    }
}
