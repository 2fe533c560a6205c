/*
 * Orders photos by size, largest first, by swapping the arguments, so any null sorts last.
 */
package com.calviria.app.data.repository

import com.calviria.app.data.model.Photo

class SortPhotosBySizeDescending : Comparator<Photo> {
    override fun compare(a: Photo, b: Photo): Int {
        return compareValues(b.size, a.size)
    }
}
