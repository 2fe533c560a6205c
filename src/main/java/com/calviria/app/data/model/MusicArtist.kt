/*
 * Immutable artist record pairing an id and name with album and track counts.
 */
package com.calviria.app.data.model

data class MusicArtist(
    val artistId: Long,
    val name: String,
    val albumCount: Int,
    val trackCount: Int
)
