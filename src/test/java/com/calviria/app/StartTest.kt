/*
 * Drives a first launch through the onboarding pages into the Gallery and checks that date titles
 * and photo names appear newest day first. It then waits until the stored onboarding flag reads
 * true and relaunches, checking that the Gallery opens with no onboarding button on screen. Both
 * launches share one test, so the second start sees the flag the first run wrote.
 */
package com.calviria.app

import com.calviria.app.data.preferences.UserPreferences
import com.calviria.host.Driver
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val app = Driver()

    @Test
    fun firstStartOnboardsOnceThenTheGalleryGroupsByDate() {
        app.launch(onboarded = false)
        app.click("Next")
        app.click("Next")
        app.click("Get Started")
        app.waitFor("IMG_0004.jpg")
        val texts = app.texts()
        // Newest day first, each day's photos under its title
        val may12 = texts.indexOf("May 12, 2024")
        val may11 = texts.indexOf("May 11, 2024")
        // Index order in the text list stands for screen order: the May 12 title, then IMG_0001,
        // then the May 11 title.
        assertTrue(may12 >= 0 && may12 < texts.indexOf("IMG_0001.jpg") && texts.indexOf("IMG_0001.jpg") < may11)
        assertTrue(may11 < texts.indexOf("IMG_0004.jpg"))

        // A later start reads the stored onboarding state (written in the background) and opens the Gallery
        app.waitUntil { runBlocking { UserPreferences(app.activity).onboardingCompleted.first() } }
        app.launch(onboarded = null)
        app.waitFor("IMG_0001.jpg")
        assertFalse("Get Started" in app.texts())
    }
}
