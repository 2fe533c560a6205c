/*
 * Orders photos by name in descending order by swapping the arguments, so any null sorts last.
 */
package com.calviria.app.data.repository

import com.calviria.app.data.model.Photo

class SortPhotosByNameDescending : Comparator<Photo> {
    override fun compare(a: Photo, b: Photo): Int {
        return compareValues(b.name, a.name)
    }
}
