/*
 * Orders photos by name in ascending natural order; compareValues puts any null first.
 */
package com.calviria.app.data.repository

import com.calviria.app.data.model.Photo

class SortPhotosByName : Comparator<Photo> {
    override fun compare(a: Photo, b: Photo): Int {
        return compareValues(a.name, b.name)
    }
}
