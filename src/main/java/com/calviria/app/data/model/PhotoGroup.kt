/*
 * Titled list of photos, optionally tagged with a date or a location string.
 */
package com.calviria.app.data.model

import java.util.Date

data class PhotoGroup(
    val title: String,
    val date: Date? = null,
    val location: String? = null,
    val photos: List<Photo>
)
