/*
 * Emoji sticker placed at x,y with scale 1 and no rotation by default; when no id is passed, each
 * instance gets a fresh random UUID string.
 */
package com.calviria.app.data.model

import java.util.UUID

data class StickerOverlay(
    val id: String = UUID.randomUUID().toString(),
    val emoji: String,
    val x: Float,
    val y: Float,
    val scale: Float = 1f,
    val rotation: Float = 0f
)
