/*
 * Holds one audio item's metadata: a Uri, title, size and timestamps, plus nullable artist, album,
 * art, year and genre.
 */
package com.calviria.app.data.model

import android.net.Uri

data class Music(
    val id: Long,
    val uri: Uri,
    val title: String,
    val artist: String?,
    val album: String?,
    val duration: Long,
    val size: Long,
    val mimeType: String,
    val dateAdded: Long,
    val dateModified: Long,
    val albumArt: Uri? = null,
    val year: Int? = null,
    val genre: String? = null
)
