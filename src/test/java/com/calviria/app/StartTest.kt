package com.calviria.app

import com.calviria.host.Driver
import org.junit.Assert.assertEquals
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
    fun firstStartShowsOnboardingThenTheGalleryGroupedByDate() {
        app.launch(onboarded = false)
        app.click("Next")
        app.click("Next")
        app.click("Get Started")
        app.waitFor("IMG_0004.jpg")
        val texts = app.texts()
        // Newest day first, each day's photos under its title
        val days = listOf("May 12, 2024", "May 11, 2024").map { texts.indexOf(it) }
        assertEquals(listOf(true, true), days.map { it >= 0 })
        assertTrue(days[0] < texts.indexOf("IMG_0001.jpg") && texts.indexOf("IMG_0001.jpg") < days[1])
        assertTrue(days[1] < texts.indexOf("IMG_0004.jpg"))
    }

    @Test
    fun laterStartOpensTheGallery() {
        app.launch(onboarded = true)
        app.waitFor("IMG_0001.jpg")
        assertFalse(app.texts().contains("Get Started"))
    }
}
