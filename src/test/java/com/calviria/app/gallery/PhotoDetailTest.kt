/*
 * Drives the photo detail screen through the Driver rule under Robolectric, then checks what its
 * actions leave behind in the media store, the gallery view model, started intents and the
 * wallpaper. Most tests reach the screen through open, which launches the app, taps a photo by
 * name and waits for the "More" action. Assertions read the activity-scoped GalleryViewModel
 * through gallery or reload photos with a fresh GalleryRepository.
 */
package com.calviria.app.gallery

import android.app.Application
import android.app.WallpaperManager
import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.calviria.app.data.repository.GalleryRepository
import com.calviria.app.ui.viewmodel.GalleryViewModel
import com.calviria.host.Driver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The photo detail screen opened from the Gallery, and what its actions leave behind. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoDetailTest {
    @get:Rule val app = Driver()

    private val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * ViewModelProvider keyed on the activity returns the GalleryViewModel instance the screen
     * itself holds, so its photos list is what the UI shows and deleting through it changes the
     * screen's data.
     */
    private val gallery get() = ViewModelProvider(app.activity)[GalleryViewModel::class.java]

    private fun open(name: String) {
        app.launch()
        // The first gallery load can take a while here, hence the 20 s wait; "More" appearing
        // shows that the detail screen is open.
        app.waitFor(name, 20_000)
        app.click(name)
        app.waitFor("More")
    }

    @Test
    fun favouriteSurvivesAReloadAndShowsInFavorites() {
        open("IMG_0001.jpg")
        app.click("Favorite")
        app.waitFor("Unfavorite")
        // A fresh load reads it back from the media store
        assertTrue(runBlocking { GalleryRepository(context).getAllPhotos() }.single { it.name == "IMG_0001.jpg" }.isFavorite)
        app.back()
        app.click("Albums")
        app.click("Photos you marked as favorite")
        app.waitFor("IMG_0001.jpg")
        assertTrue("Favorites (1)" in app.texts())
    }

    @Test
    fun detailSwipesShowsExifSharesAndSetsTheWallpaper() {
        open("IMG_0003.jpg")
        // Swiping left on the first scrollable node, the detail pager, moves from IMG_0003.jpg to
        // the next page, IMG_0001.jpg, which the Details dialog then names.
        app.compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeLeft() }
        app.click("Details")
        app.waitFor("Name: IMG_0001.jpg")
        // The EXIF rows follow once the file has been read off the main thread
        app.waitFor("Camera model: Pixel 7")
        app.click("OK")
        app.click("Share")
        // The started activity carries the share intent wrapped in EXTRA_INTENT; its EXTRA_STREAM
        // must be the photo's own uri from the view model.
        val shared = app.startedActivity()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals(gallery.photos.value.single { it.name == "IMG_0001.jpg" }.uri, shared.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java))
        app.click("More")
        app.click("Set as wallpaper")
        assertEquals("Wallpaper set successfully!", app.lastToast())
        // Robolectric's WallpaperManager shadow keeps the bitmap set for FLAG_SYSTEM, so a
        // non-null value shows a bitmap reached the manager.
        assertNotNull(shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM))
    }

    @Test
    fun thePageKeepsItsPhotoWhenOneBeforeItGoesWhileAway() {
        open("IMG_0001.jpg")
        app.click("Edit")
        // While the editor is open, IMG_0003.jpg, which sits before IMG_0001.jpg in the pager, is
        // moved to the recycle bin through the view model. On return, the pager must still show
        // IMG_0001.jpg even though the list it indexes has shifted.
        gallery.deletePhoto(gallery.photos.value.single { it.name == "IMG_0003.jpg" })
        app.waitUntil { gallery.photos.value.single { it.name == "IMG_0003.jpg" }.isInRecycleBin }
        app.back()
        app.waitFor("More")
        assertTrue("IMG_0001.jpg" in app.texts())
    }

    @Test
    fun aVideoPageOffersPlayAndVideoEdit() {
        app.launch()
        app.click("Albums")
        app.click("All videos on this device")
        app.waitFor("Videos (1)")
        app.click("Video")
        app.waitFor("Play")
        // A video's page offers Play and "Edit video" and does not show the photo "Edit" action.
        assertTrue(app.texts().containsAll(listOf("Play", "Edit video")) && "Edit" !in app.texts())
    }
}
