package com.calviria.app.data.model

/**
 * Data class to store crop information
 */
data class CropRect(
    val left: Float,        // Left edge
    val top: Float,         // Top edge
    val right: Float,       // Right edge
    val bottom: Float,      // Bottom edge
    val aspectRatio: AspectRatio
)
