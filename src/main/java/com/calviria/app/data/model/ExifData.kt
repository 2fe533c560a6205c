package com.calviria.app.data.model

/**
 * Class to store EXIF metadata
 */
data class ExifData(
    val cameraMake: String? = null,
    val cameraModel: String? = null,
    val iso: String? = null,
    val shutterSpeed: String? = null,
    val focalLength: String? = null,
    val aperture: String? = null,
    val flash: String? = null,
    val whiteBalance: String? = null,
    val orientation: Int = 0
)
