package com.calviria.app.settings

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.calviria.app.data.preferences.UserPreferences
import com.calviria.app.data.preferences.userDataStore
import com.calviria.host.Driver
import java.util.Locale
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
        val before = centrePixel()
        app.click("Theme")
        app.click("Dark")
        app.waitFor("Dark")
        assertEquals("dark", runBlocking { preferences.themeMode.first() })
        app.waitUntil { brightness(centrePixel()) < 80 }
        assertTrue(brightness(before) > 180)

        app.click("Language")
        app.click("Bangla")
        app.waitFor("Bangla")
        assertEquals("bn", runBlocking { preferences.languageCode.first() })
        // The activity applies the language when its collector sees the stored value
        app.waitUntil { Locale.getDefault().language == "bn" }
    }

    @Test
    fun preferencesDefaultUntilWrittenAndKeysAreIndependent() = runBlocking<Unit> {
        // The store outlives a test in this process: start from an empty one, as a new install.
        ApplicationProvider.getApplicationContext<Context>().userDataStore.edit { it.clear() }
        assertEquals(Triple(false, "system", "en"), Triple(preferences.onboardingCompleted.first(), preferences.themeMode.first(), preferences.languageCode.first()))
        preferences.setThemeMode("light")
        assertEquals(Triple(false, "light", "en"), Triple(preferences.onboardingCompleted.first(), preferences.themeMode.first(), preferences.languageCode.first()))
    }

    private fun openSettings() {
        app.click("More options")
        app.click("Settings")
        app.waitFor("General")
    }

    /** A pixel of the empty screen below the rows, from a screenshot. */
    private fun centrePixel(): Int = BitmapFactory.decodeFile(app.shot("settings.png").path).let { it.getPixel(it.width / 2, it.height - 20) }

    private fun brightness(color: Int) = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3
}
