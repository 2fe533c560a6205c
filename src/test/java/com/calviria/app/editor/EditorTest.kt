/*
 * Checks the photo editor end to end and EditorViewModel on its own. The first two tests save
 * edits and then read the media store rows under Pictures/CalviRia/ through images(), comparing
 * dimensions or pixel values with the source. The others call the view model's adjust, rotate,
 * filter and reset methods and read its state flows without loading a photo. waitUntilSaveable
 * polls the Compose tree for an enabled Save button, which serves as the sign that the editor is
 * ready.
 */
package com.calviria.app.editor

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.calviria.app.data.model.FilterType
import com.calviria.app.data.model.Photo
import com.calviria.app.ui.viewmodel.EditorViewModel
import com.calviria.app.ui.viewmodel.GalleryViewModel
import com.calviria.host.Driver
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The photo editor through the app, and EditorViewModel's rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {
    @get:Rule val app = Driver()

    private val context: Application get() = ApplicationProvider.getApplicationContext()

    /** name, width and height of the media store's images in [folder]. */
    private fun images(folder: String): List<Triple<String, Int, Int>> = context.contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT),
        "${MediaStore.Images.Media.RELATIVE_PATH} = ?", arrayOf(folder), null
    )!!.use { c -> generateSequence { if (c.moveToNext()) Triple(c.getString(0), c.getInt(1), c.getInt(2)) else null }.toList() }

    /**
     * Waits up to 30 seconds for a node that matches both the Save text and the enabled state.
     */
    private fun waitUntilSaveable() = app.waitUntil(30_000) {
        app.compose.onAllNodes(hasText("Save") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun filterRotateAndSaveWritesARotatedCopy() {
        // Records the source's width and height from the media store before the edit.
        val original = images("DCIM/Camera/").first { it.first == "IMG_0001.jpg" }
        app.launch(onboarded = true)
        app.waitFor("IMG_0001.jpg")
        app.click("IMG_0001.jpg")
        app.click("Edit")
        waitUntilSaveable()
        app.click("Filters")
        app.click("Sepia")
        app.click("Transform")
        app.click("Rotate")
        waitUntilSaveable()
        val gallery = ViewModelProvider(app.activity)[GalleryViewModel::class.java]
        // The photo count is taken before saving, so the reload shows up as a count increase.
        val before = gallery.photos.value.size
        app.click("Save")
        // The save is done and the gallery reloaded once it holds one photo more
        app.waitUntil(30_000) { gallery.photos.value.size > before }
        // single() requires the save to have written exactly one image into that folder.
        val (name, width, height) = images("Pictures/CalviRia/").single()
        // A 90 degree turn swaps sides: the saved width equals the original height, and the saved
        // height equals the original width.
        assertEquals(original.third, width)
        assertEquals(original.second, height)
        assertTrue(gallery.photos.value.any { it.name == name })
    }

    @Test
    fun saveRightAfterASliderMoveKeepsTheMove() {
        // A 1000x1000 gray PNG in the cache dir, so any brightness change shows in the red
        // channel.
        val grey = File(context.cacheDir, "grey.png").apply {
            outputStream().use { Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val editor = EditorViewModel(context)
        editor.loadPhoto(Photo(1, Uri.fromFile(grey), "grey.png", Date(), Date(), grey.length(), "image/png", 1000, 1000))
        // Adjustments are made only after the preview bitmap exists.
        app.waitUntil { editor.previewBitmap.value != null }
        // Save is called straight after the brightness change, with no wait between them.
        editor.adjustBrightness(50f)
        var saved = false
        editor.savePhoto(onSuccess = { saved = true }, onError = {})
        app.waitUntil(30_000) { saved }
        val out = BitmapFactory.decodeFile(File(app.media, "Pictures/CalviRia/" + images("Pictures/CalviRia/").single().first).path)
        // The centre pixel must be more than 20 levels redder than plain gray, which shows the +50
        // brightness reached the file.
        assertTrue(Color.red(out.getPixel(500, 500)) > Color.red(Color.GRAY) + 20)
    }

    @Test
    fun adjustmentsAreClampedAndRotationWrapsAround() {
        val editor = EditorViewModel(context)
        // Out-of-range inputs: brightness and contrast clamp to plus or minus 100, sharpen to a
        // floor of 0 and denoise to 100.
        editor.adjustBrightness(250f)
        editor.adjustContrast(-250f)
        editor.adjustSharpen(-10f)
        editor.adjustDenoise(180f)
        assertEquals(100f, editor.brightness.value)
        assertEquals(-100f, editor.contrast.value)
        assertEquals(0f, editor.sharpen.value)
        assertEquals(100f, editor.denoise.value)
        // rotate adds to the current angle and wraps: 270 + 180 = 450 becomes 90, while 90 - 180 =
        // -90 is kept as it is.
        editor.rotate(270f)
        editor.rotate(180f)
        assertEquals(90f, editor.rotation.value)
        editor.rotate(-180f)
        assertEquals(-90f, editor.rotation.value)
    }

    @Test
    fun resetClearsAdjustmentsButKeepsOverlays() {
        val editor = EditorViewModel(context)
        assertFalse(editor.hasChanges())
        // A filter alone counts as a change.
        editor.applyFilter(FilterType.SEPIA)
        assertTrue(editor.hasChanges())
        // Reset puts the filter back to NONE and clears the change flag.
        editor.resetAdjustments()
        assertEquals(FilterType.NONE, editor.filter.value)
        assertFalse(editor.hasChanges())
        // A sticker overlay survives reset, so hasChanges stays true.
        editor.addStickerOverlay("⭐")
        editor.resetAdjustments()
        assertTrue(editor.hasChanges())
    }
}
