/*
 * Lists the five playback speeds, each pairing a multiplier with its display label.
 */
package com.calviria.app.data.model

enum class VideoSpeed(val value: Float, val label: String) {
    SLOW_0_5X(0.5f, "0.5x"),
    SLOW_0_75X(0.75f, "0.75x"),
    NORMAL(1.0f, "1x"),
    FAST_1_5X(1.5f, "1.5x"),
    FAST_2X(2.0f, "2x")
}
