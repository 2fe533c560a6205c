/*
 * Holds one immutable text overlay with its position, colour, size, rotation and font settings.
 */
package com.calviria.app.data.model

import java.util.UUID

/**
 * Each overlay built without an explicit id gets a fresh random UUID string.
 */
data class TextOverlay(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val x: Float,
    val y: Float,
    val color: Long = 0xFFFFFFFF,
    val size: Float = 24f,
    val rotation: Float = 0f,
    val fontStyle: TextFontStyle = TextFontStyle.NORMAL,
    val isBold: Boolean = false,
    val isItalic: Boolean = false
)
