/*
 * Lists the modes the PIN dialog can be opened in.
 */
package com.calviria.app.ui.screen

enum class PinDialogMode {
    CREATE,
    AUTH,
    CHANGE
}
