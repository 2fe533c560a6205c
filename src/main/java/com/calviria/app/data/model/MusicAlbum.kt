/*
 * Immutable album record: id, name, optional artist and art Uri, and song count.
 */
package com.calviria.app.data.model

import android.net.Uri

data class MusicAlbum(
    val albumId: Long,
    val name: String,
    val artist: String?,
    val albumArt: Uri?,
    val songCount: Int
)
