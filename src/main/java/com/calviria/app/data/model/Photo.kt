/*
 * Immutable photo record that joins media metadata with optional location and EXIF data, plus
 * hidden, favorite and recycle-bin flags.
 */
package com.calviria.app.data.model

import android.net.Uri
import java.util.Date

/**
 * Every field after height has a default, so callers must pass only id through height.
 */
data class Photo(
    val id: Long,
    val uri: Uri,
    val name: String,
    val dateTaken: Date,
    val dateModified: Date,
    val size: Long,
    val mimeType: String,
    val width: Int,
    val height: Int,
    val location: PhotoLocation? = null,
    val exifData: ExifData? = null,
    val isHidden: Boolean = false,
    val isFavorite: Boolean = false,
    val isInRecycleBin: Boolean = false,
    val deletedDate: Date? = null
)
