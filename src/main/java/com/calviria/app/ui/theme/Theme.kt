/*
 * Picks light or dark from a themeMode string and wraps the content in MaterialTheme. Only the
 * primary colour is set, indigo; the other colours are Material 3 defaults.
 */
package com.calviria.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Indigo = Color(0xFF3F51B5)
/**
 * The lighter indigo, used as the primary colour in the dark scheme.
 */
private val IndigoLight = Color(0xFF9FA8DA)

/**
 * The app's Material theme. themeMode is UserPreferences.themeMode: "light", "dark", or "system"
 * (follows the device).
 */
@Composable
fun CalviRiaTheme(themeMode: String, content: @Composable () -> Unit) {
    // Any value other than "light" or "dark", including an unknown one, follows the device
    // setting.
    val dark = when (themeMode) {
        "light" -> false
        "dark" -> true
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(
        colorScheme = if (dark) darkColorScheme(primary = IndigoLight) else lightColorScheme(primary = Indigo),
        content = content
    )
}
