package com.calviria.app.data.model

/**
 * Data class representing the state of the current edits
 */
data class EditorState(
    val originalPhoto: Photo,
    val brightness: Float = 0f,
    val contrast: Float = 0f,
    val saturation: Float = 0f,
    val filter: FilterType = FilterType.NONE,
    val rotation: Float = 0f,
    val cropRect: CropRect? = null,  // Crop area and aspect ratio
    val pop: Float = 0f,             // Pop effect intensity
    val sharpen: Float = 0f,         // Sharpen effect intensity
    val denoise: Float = 0f          // Denoise effect intensity
)
