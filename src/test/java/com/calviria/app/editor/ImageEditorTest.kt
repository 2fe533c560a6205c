/*
 * Tests ImageEditor's bitmap functions on tiny images built in code, comparing pixel arrays
 * instead of screens. edit() calls applyAllEdits with every unused parameter at zero, so each test
 * turns one control at a time. pixels() reads a bitmap into a row-major IntArray for comparison.
 */
package com.calviria.app.editor

import android.graphics.Bitmap
import android.graphics.Color
import com.calviria.app.data.model.FilterType
import com.calviria.app.data.model.TextOverlay
import com.calviria.app.utils.ImageEditor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** ImageEditor's pixel rules on small bitmaps made here. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageEditorTest {

    /** A w x h picture whose pixels step through reds, greens and blues. */
    private fun picture(w: Int = 6, h: Int = 4) = Bitmap.createBitmap(
        IntArray(w * h) { Color.rgb(40 + it * 7 % 200, 200 - it * 5 % 150, 30 + it * 11 % 220) }, w, h, Bitmap.Config.ARGB_8888
    ).copy(Bitmap.Config.ARGB_8888, true)

    private fun pixels(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }

    private fun edit(b: Bitmap, brightness: Float = 0f, filter: FilterType = FilterType.NONE, rotation: Float = 0f, sharpen: Float = 0f, denoise: Float = 0f) =
        ImageEditor.applyAllEdits(b, brightness, 0f, 0f, filter, rotation, 0f, sharpen, denoise)

    @Test
    fun brightnessRaiseLightensAndNothingSetChangesNothing() {
        val source = picture()
        // +40 brightness must raise both red and blue in every pixel.
        val lighter = pixels(edit(source, brightness = 40f))
        pixels(source).forEachIndexed { i, p ->
            assertTrue(Color.red(lighter[i]) > Color.red(p) && Color.blue(lighter[i]) > Color.blue(p))
        }
        // With every control at zero, the result equals the source pixel for pixel.
        assertArrayEquals(pixels(source), pixels(edit(source)))
    }

    @Test
    fun blackAndWhiteGivesEqualChannelsAndEveryFilterItsOwnLook() {
        pixels(edit(picture(), filter = FilterType.BLACK_AND_WHITE)).forEach {
            assertTrue(Color.red(it) == Color.green(it) && Color.green(it) == Color.blue(it))
        }
        // Each filter's output goes into a set, so equal sizes mean no two filters give identical
        // pixels.
        val looks = FilterType.values().map { pixels(edit(picture(), filter = it)).toList() }.toSet()
        assertEquals(FilterType.values().size, looks.size)
    }

    @Test
    fun rotationSwapsSidesAndCropTakesFractions() {
        // A 6x4 picture turned 90 degrees becomes 4x6.
        val turned = edit(picture(6, 4), rotation = 90f)
        assertEquals(4, turned.width)
        assertEquals(6, turned.height)
        // Edges at 0.1 and 0.6 across and 0.25 and 0.75 down of a 10x20 picture give (0.6-0.1)*10
        // = 5 by (0.75-0.25)*20 = 10.
        val cropped = ImageEditor.cropBitmap(picture(10, 20), 0.1f, 0.25f, 0.6f, 0.75f)
        assertEquals(5, cropped.width)
        assertEquals(10, cropped.height)
    }

    @Test
    fun denoiseSmoothsAndSharpenStrengthensEdges() {
        // An 8x8 checkerboard with reds of 90 and 150, a spread of 60.
        val checks = Bitmap.createBitmap(IntArray(64) { if ((it % 8 + it / 8) % 2 == 0) Color.rgb(90, 90, 90) else Color.rgb(150, 150, 150) }, 8, 8, Bitmap.Config.ARGB_8888)
        fun spread(b: Bitmap) = pixels(b).map { Color.red(it) }.let { it.max() - it.min() }
        // Denoise must pull the red range under 60, and sharpen must push it above 60.
        assertTrue(spread(edit(checks, denoise = 100f)) < 60)
        assertTrue(spread(edit(checks, sharpen = 50f)) > 60)
    }

    @Test
    fun textOverlayDrawsAtItsPlaceOnly() {
        val black = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        // White WWW at 60 px, placed three quarters across and down a 200x200 black bitmap.
        val text = TextOverlay(text = "WWW", x = 0.75f, y = 0.75f, color = 0xFFFFFFFF, size = 60f)
        val drawn = pixels(ImageEditor.applyOverlays(black, listOf(text), emptyList()))
        // Counts the non-black pixels in a 100x100 square starting at (x0, y0).
        fun lit(x0: Int, y0: Int) = (y0 until y0 + 100).sumOf { y -> (x0 until x0 + 100).count { x -> drawn[y * 200 + x] != Color.BLACK } }
        // The lower-right quarter must gain ink and the upper-left none.
        assertTrue(lit(100, 100) > 100)
        assertEquals(0, lit(0, 0))
    }
}
