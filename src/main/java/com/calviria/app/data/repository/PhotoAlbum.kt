package com.calviria.app.data.repository

import com.calviria.app.data.model.Photo

/**
 * A device album (one media-store bucket); cover is its newest photo.
 */
data class PhotoAlbum(
    val name: String,
    val count: Int,
    val cover: Photo?,
    val photos: List<Photo>
)
