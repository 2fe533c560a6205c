/*
 * Lists the video editor's tabs, each with the label it displays.
 */
package com.calviria.app.ui.screen

enum class VideoEditorTab(val title: String) {
    TRIM("Trim"), SPLIT("Split"), AUDIO("Audio"), SPEED("Speed"), ROTATE("Rotate")
}
