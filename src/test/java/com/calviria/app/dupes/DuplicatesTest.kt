/*
 * Tests duplicate finding two ways. Through the Albums tab's Duplicate Finder, the test deletes
 * picks until none are left and checks the files moved into the recycle bin. It also calls
 * DuplicateDetector.findDuplicates on PNGs drawn here. pattern() draws 32x32 images of 8x8 gray
 * blocks, so the number of differing hash cells can be set exactly, and photo() wraps a file in a
 * Photo with a chosen size and width.
 */
package com.calviria.app.dupes

import android.graphics.Bitmap
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.calviria.app.data.model.Photo
import com.calviria.app.ui.viewmodel.GalleryViewModel
import com.calviria.app.util.DuplicateDetector
import com.calviria.app.util.DuplicateDetector.SimilarityType.EXACT_MATCH
import com.calviria.app.util.DuplicateDetector.SimilarityType.VISUAL_SIMILAR
import com.calviria.host.Driver
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DuplicatesTest {
    @get:Rule val app = Driver()

    private val context get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val detector get() = DuplicateDetector(context)

    @Test
    fun albumsDuplicateFinderGroupsCopiesAndDeletesTheSelectedOnes() {
        app.launch(onboarded = true)
        app.click("Albums")
        app.click("Duplicate Finder")
        app.waitFor("Exact")
        // Only the Exact label and IMG_ names are kept from the screen texts. The set shows that
        // IMG_0001 and IMG_0002 form the exact group and that no other sample photo is listed.
        assertEquals(setOf("Exact", "IMG_0001.jpg", "IMG_0002.jpg"), app.texts().filter { it == "Exact" || it.startsWith("IMG_") }.toSet())

        // With one identical copy gone, the near-copy IMG_0003 is grouped with the one left.
        app.click("IMG_0002.jpg")
        app.click("Delete selected (1)")
        app.waitFor("Visually similar")
        assertEquals(setOf("Visually similar", "IMG_0001.jpg", "IMG_0003.jpg"), app.texts().filter { it == "Visually similar" || it.startsWith("IMG_") }.toSet())

        app.click("IMG_0003.jpg")
        app.click("Delete selected (1)")
        app.waitFor("No duplicates found")
        // After both deletes, only IMG_0001 and IMG_0004 remain in the camera folder on disk.
        assertEquals(listOf("IMG_0001.jpg", "IMG_0004.jpg"), File(app.media, "DCIM/Camera").list()!!.sorted())
        // The two deleted files now sit in the app's recycle_bin folder.
        assertEquals(2, File(app.activity.filesDir, "recycle_bin").list()!!.size)

        // As after a delete in the Gallery: gone from it, listed in the Recycle Bin
        app.back()
        val gallery = ViewModelProvider(app.activity)[GalleryViewModel::class.java]
        // Waits for the gallery view model to drop both deleted names from its groups.
        app.waitUntil { gallery.photoGroups.value.flatMap { it.photos }.none { it.name == "IMG_0002.jpg" || it.name == "IMG_0003.jpg" } }
        app.click("Recycle Bin")
        app.waitFor("Recycle Bin (2)")
    }

    @Test
    fun exactGroupsLeaveTheVisualPassAndSavingsKeepOnePhotoPerGroup() = runBlocking {
        val a = photo(1, pattern(), size = 300)
        // b copies a's file byte for byte, so the pair is an exact match.
        val b = photo(2, a.file(), size = 300) // the same bytes
        // nearA has dark blocks at 10 instead of 0 and a different size: close to a visually, but
        // not the same bytes.
        val nearA = photo(3, pattern(dark = 10), size = 310)

        val groups = detector.findDuplicates(listOf(a, b, nearA))

        // nearA is like a and b, but they are taken by their exact group, so it stays alone.
        assertEquals(listOf(EXACT_MATCH to listOf(1L, 2L)), groups.map { g -> g.similarityType to g.photos.map { it.id } })
        // totalSize sums both 300-byte photos.
        assertEquals(600L, groups[0].totalSize)
        // Savings keep one photo per group: 600 - 300 = 300.
        assertEquals(300L, detector.calculatePotentialSavings(groups))
    }

    @Test
    fun visualGroupsNeedTheSameDimensionsAndAtMostFiveDifferentBits() = runBlocking {
        val base = photo(1, pattern())
        // fiveBits and sixBits turn 5 and 6 dark blocks white, so they differ from base in 5 and 6
        // cells.
        val fiveBits = photo(2, pattern(flipped = 5))
        val sixBits = photo(3, pattern(flipped = 6))
        // otherSize looks like the others but reports width 64, so the dimension rule keeps it
        // out.
        val otherSize = photo(4, pattern(dark = 10), width = 64)

        val groups = detector.findDuplicates(listOf(base, fiveBits, sixBits, otherSize))

        // Only base and fiveBits group together, because sixBits is past the five-bit limit.
        assertEquals(listOf(VISUAL_SIMILAR to listOf(1L, 2L)), groups.map { g -> g.similarityType to g.photos.map { it.id } })
    }

    /**
     * A 32x32 PNG of 8x8 blocks (the detector's hash cells): the left half white, the right half
     * [dark]; the first [flipped] dark blocks are white too.
     */
    private fun pattern(dark: Int = 0, flipped: Int = 0): File {
        val bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)
        for (cell in 0 until 64) {
            // Cells run row by row, 8 per row. Columns 4 to 7 are dark except the first flipped
            // dark cells in reading order, counted as row*4 + column-4. For example, flipped = 5
            // whitens row 0's four dark cells and row 1's first.
            val white = cell % 8 < 4 || (cell / 8) * 4 + (cell % 8 - 4) < flipped
            val v = if (white) 255 else dark
            // Each cell fills a 4x4 pixel square.
            for (y in 0 until 4) for (x in 0 until 4) {
                bitmap.setPixel((cell % 8) * 4 + x, (cell / 8) * 4 + y, android.graphics.Color.rgb(v, v, v))
            }
        }
        // Written as a lossless PNG to the cache dir, so the detector decodes exactly these grays.
        return File.createTempFile("dup", ".png", context.cacheDir).apply {
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /**
     * Size defaults to 100 and width to 32; height is fixed at 32 to match the drawn bitmap.
     */
    private fun photo(id: Long, file: File, size: Long = 100, width: Int = 32) =
        Photo(id, Uri.fromFile(file), file.name, Date(), Date(), size, "image/png", width, 32)

    /**
     * Copies the photo's file to a new name in the cache dir, giving identical bytes under another
     * path.
     */
    private fun Photo.file() = File(uri.path!!).copyTo(File(context.cacheDir, "copy_$id.png"))
}
