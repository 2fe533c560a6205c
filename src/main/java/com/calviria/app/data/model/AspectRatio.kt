package com.calviria.app.data.model

/**
 * Class representing aspect ratio options for cropping
 */
enum class AspectRatio(val ratio: Float, val label: String) {
    FREE(0f, "Free"),
    SQUARE(1f, "1:1"),
    PORTRAIT_3_4(0.75f, "3:4"),
    PORTRAIT_9_16(0.5625f, "9:16"),
    /**
     * Ratio is width divided by height, e.g. 4 / 3 gives 1.3333334f; FREE alone uses zero.
     */
    LANDSCAPE_4_3(1.3333334f, "4:3"),
    LANDSCAPE_16_9(1.7777778f, "16:9")
}
