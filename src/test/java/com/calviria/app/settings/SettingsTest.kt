/*
 * Checks that theme and language choices in Settings are stored through UserPreferences, read back
 * with first(), and reflected on screen. The theme change is judged from the average brightness of
 * one screenshot pixel, the language change from the labels the screen shows.
 */
package com.calviria.app.settings

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.calviria.app.data.preferences.UserPreferences
import com.calviria.host.Driver
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    @get:Rule val app = Driver()

    private val preferences get() = UserPreferences(ApplicationProvider.getApplicationContext())

    @Test
    fun choosingDarkSwitchesTheThemeAndBanglaTheLocale() {
        app.launch(onboarded = true)
        openSettings()
        // Sampled before the change, while the light background gives a brightness above 180.
        val before = centrePixel()
        app.click("Theme")
        app.click("Dark")
        app.waitFor("Dark")
        assertEquals("dark", runBlocking { preferences.themeMode.first() })
        // Takes fresh screenshots until the background pixel falls below 80 on the 0 to 255
        // average, because the theme applies after the stored value is seen.
        app.waitUntil { brightness(centrePixel()) < 80 }
        assertTrue(brightness(before) > 180)

        app.click("Language")
        app.click("Bangla")
        // The activity applies the language when its collector sees the stored value
        app.waitFor("সেটিংস")
        assertEquals("bn", runBlocking { preferences.languageCode.first() })
        assertTrue(app.texts().containsAll(listOf("ভাষা", "বাংলা", "থিম", "গোপনীয়তা নীতি")))
        // Switching back through the Bangla labels must restore the English strings.
        app.click("ভাষা")
        app.click("ইংরেজি")
        app.waitFor("Settings")
        assertTrue(app.texts().containsAll(listOf("Language", "English", "Theme")))
    }

    private fun openSettings() {
        app.click("More options")
        app.click("Settings")
        app.waitFor("General")
    }

    /** A pixel of the empty screen below the rows, from a screenshot. */
    private fun centrePixel(): Int = BitmapFactory.decodeFile(app.shot("settings.png").path).let { it.getPixel(it.width / 2, it.height - 20) }

    /**
     * Averages the three channels into 0 to 255: white gives 255 and black gives 0.
     */
    private fun brightness(color: Int) = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3
}
