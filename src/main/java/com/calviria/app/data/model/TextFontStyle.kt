/*
 * Lists the four font families that a text overlay can use.
 */
package com.calviria.app.data.model

enum class TextFontStyle {
    NORMAL,
    CURSIVE,
    MONOSPACE,
    SERIF
}
