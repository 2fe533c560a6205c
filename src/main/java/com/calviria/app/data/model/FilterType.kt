/*
 * Names the filters an EditorState can hold in its filter field, which defaults to NONE when no
 * filter is chosen.
 */
package com.calviria.app.data.model

/**
 * Enum class representing available filters
 */
enum class FilterType {
    NONE,
    BLACK_AND_WHITE,
    SEPIA,
    VIVID,
    WARM,
    VINTAGE,
    COOL,
    DRAMATIC,
    CINEMATIC,
    NOIR,
    POSITIVE,
    NEGATIVE,
    NATURE,
    COLD_VIBES,
    FREEHAND,
    MONSOON,
    PARKOUR,
    ORCHID,
    LAZY_DAY,
    OLD_TOWN,
    ALLEY,
    REVERSAL
}
