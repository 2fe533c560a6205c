package com.calviria.app.ui.screen

/** Groups editor tools by category. */
enum class EditorTab(val title: String) {
    /**
     * Declaration order sets ordinal and entries order; titles are fixed literals, not resources.
     */
    ADJUSTMENTS("Adjust"),
    ENHANCE("Enhance"),
    FILTERS("Filters"),
    STICKERS_TEXT("Text & Stickers"),
    TRANSFORM("Transform"),
}
