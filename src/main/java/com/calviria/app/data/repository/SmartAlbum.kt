/*
 * Groups a smart album's id, title, type, optional cover photo, photos and stored count.
 */
package com.calviria.app.data.repository

import com.calviria.app.data.model.Photo

data class SmartAlbum(
    val id: String,
    val title: String,
    val type: SmartAlbumType,
    val coverPhoto: Photo?,
    val photos: List<Photo>,
    val count: Int
)
