package com.calviria.app.data.repository

/**
 * coverPhoto may be null; count is kept apart from photos.size.
 */
data class SmartAlbum(
    val id: String,
    val title: String,
    val type: SmartAlbumType,
    val coverPhoto: com.calviria.app.data.model.Photo?,
    val photos: List<com.calviria.app.data.model.Photo>,
    val count: Int
)
