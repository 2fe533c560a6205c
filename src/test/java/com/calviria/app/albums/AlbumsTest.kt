/*
 * Exercises album features with the sample media: the Albums tab's bucket list and system entries
 * through the UI, then GalleryRepository's camera, event, place and cover rules called directly.
 * UI tests go through the Driver rule. Repository tests insert extra media store rows with
 * addImage, whose DATE_ADDED seconds set the order and grouping the assertions expect. Counts such
 * as "Camera (4)" and "1 photos" rest on the sample media in the Driver's media folder.
 */
package com.calviria.app.albums

import android.app.Application
import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.calviria.app.data.model.Photo
import com.calviria.app.data.model.PhotoLocation
import com.calviria.app.data.repository.GalleryRepository
import com.calviria.app.data.repository.SmartAlbumType
import com.calviria.app.ui.viewmodel.AlbumsViewModel
import com.calviria.host.Driver
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Albums tab, the lists it opens and the rules of device albums and smart collections. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumsTest {
    @get:Rule val app = Driver()

    private val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use builds a new GalleryRepository over the application context.
     */
    private val repository get() = GalleryRepository(context)

    @Test
    fun albumsListBucketsAndOpenTheirPhotos() {
        app.launch(onboarded = true)
        app.click("Albums")
        val albums = ViewModelProvider(app.activity)[AlbumsViewModel::class.java]
        // Waits up to 5,000 ms for the view model's album list, so the scrolls below find rows
        // that exist.
        app.waitUntil(5_000) { albums.albums.value.isNotEmpty() }
        val list = app.compose.onNode(hasScrollToNodeAction())
        // Bucket rows are matched by title and count together, and scrolling brings each row into
        // the composition before it can be clicked.
        list.performScrollToNode(hasText("Screenshots") and hasText("1 photos"))
        list.performScrollToNode(hasText("Camera") and hasText("4 photos"))
        // Opens the Camera bucket through its count text. The opened list's header is the title
        // with the count in parentheses.
        app.click("4 photos")
        listOf("IMG_0001.jpg", "IMG_0003.jpg", "IMG_0004.jpg").forEach { app.waitFor(it) }
        assertTrue("Camera (4)" in app.texts())
        // The system entries, found by their subtitles (the buckets share their titles)
        app.back()
        app.click("Screen captures")
        app.waitFor("Screenshot_20240513_090000.png")
        assertTrue("Screenshots (1)" in app.texts())
        app.back()
        app.click("Photos taken with the camera")
        app.waitFor("Camera (4)")
        app.back()
        app.click("All videos on this device")
        app.waitFor("Videos (1)")
        // People: the photos with a face in them, whatever their size, and no other, as they are now:
        // a larger copy of the sample photo with a face, added in another album after the first scan
        app.waitUntil { albums.smartAlbums.value.any { it.type == SmartAlbumType.PEOPLE } }
        // Decodes the sample face photo from the Driver's media folder so it can be scaled to a
        // new size.
        val face = BitmapFactory.decodeFile(File(app.media, "DCIM/Camera/IMG_0004.jpg").path)
        // The inserted row starts empty. A scaled 300x400 JPEG is written through its content URI,
        // so the People scan sees a face at a size it has not seen.
        val copy = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, addImage("Family", "Face.jpg", 1_000_000_000L))
        context.contentResolver.openOutputStream(copy)!!.use { Bitmap.createScaledBitmap(face, 300, 400, true).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        app.back()
        app.click("People")
        // Two entries, the original and the new copy, show that the copy added after the first
        // scan was picked up.
        app.waitFor("People (2)")
        listOf("IMG_0004.jpg", "Face.jpg").forEach { app.waitFor(it) }
        assertEquals(setOf("IMG_0004.jpg", "Face.jpg"), app.texts().filter { it.endsWith(".jpg") }.toSet())
    }

    @Test
    fun albumsShowThePhotosLeftAfterADeleteInTheGallery() {
        app.launch(onboarded = true)
        // Deleting IMG_0001 from the Gallery selection should leave the Camera bucket at 3 photos
        // when Albums is opened afterwards.
        app.longClick("IMG_0001.jpg")
        app.click("Delete selected")
        app.click("Albums")
        app.compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Camera") and hasText("3 photos"))
        app.click("3 photos")
        app.waitFor("Camera (3)")
    }

    @Test
    fun cameraPhotosAreThoseTheMediaStoreKeepsInCameraFolders() = runBlocking {
        // Party.jpg sits under Pictures/Family, not a camera folder, so it must be left out of the
        // camera list.
        addImage("Family", "Party.jpg", 1_000_000_000L)
        val camera = repository.getCameraPhotos(repository.getAllPhotos())
        assertEquals(listOf("IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg", "IMG_0004.jpg"), camera.map { it.name }.sorted())
    }

    /** Adds an empty image to the media store under Pictures/[bucket], added at [seconds]. */
    private fun addImage(bucket: String, name: String, seconds: Long): Long {
        val resolver = context.contentResolver
        // Inserting with RELATIVE_PATH Pictures/<bucket>/ puts the row in that bucket. The !!
        // fails the test if insert returns null.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/$bucket/")
        })!!
        // DATE_ADDED is set by a separate update on the new row, in seconds as the callers pass
        // it.
        resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.DATE_ADDED, seconds) }, null, null)
        // The row id is the URI's last path segment, returned so tests can compare it with photo
        // ids.
        return uri.lastPathSegment!!.toLong()
    }

    @Test
    fun eventsNeedFivePhotosEachWithinFourHoursOfTheNext() = runBlocking {
        val start = 978_307_200L // 2001-01-01
        // gap is 14,340 s (four hours less 60 s), just inside the four-hour limit.
        val gap = 4 * 3600L - 60
        // Five photos 3h59m apart (16 hours in all) make one event; four close ones a day later do not
        val party = (0 until 5).map { addImage("Party", "party$it.jpg", start + it * gap) }
        (0 until 4).forEach { addImage("Walk", "walk$it.jpg", start + 86_400 + it * 60L) }
        val events = repository.getSmartAlbums().filter { it.type == SmartAlbumType.EVENT }
        // One event holds the party ids newest first, which is the reverse of insertion order,
        // since later photos get larger DATE_ADDED.
        assertEquals(listOf(party.reversed()), events.map { album -> album.photos.map { it.id } })
        // The cover is the last-inserted party photo, which is the newest.
        assertEquals(party.last(), events.single().coverPhoto?.id)
    }

    @Test
    fun placesNeedThreePhotosWithOneAddress() = runBlocking {
        // Builds photos in memory: id times 30 days gives each a distinct date, and all share
        // coordinates, so only the address tells them apart.
        fun photo(id: Long, address: String?) = Photo(
            id, Uri.EMPTY, "p$id.jpg", Date(id * 30 * 86_400_000L), Date(0), 1, "image/jpeg", 1, 1,
            location = PhotoLocation(1.0, 2.0, address)
        )
        // Rome has three photos, Oslo two and one photo has no address, so only Rome forms a
        // place.
        val photos = listOf(photo(1, "Rome"), photo(2, "Oslo"), photo(3, "Rome"), photo(4, "Oslo"), photo(5, "Rome"), photo(6, null))
        // getSmartAlbums takes the list here instead of reading the media store.
        val places = repository.getSmartAlbums(photos).filter { it.type == SmartAlbumType.PLACE }
        assertEquals(listOf("Rome" to 3), places.map { it.title to it.count })
    }

    @Test
    fun albumCoverIsTheNewestPhoto() = runBlocking {
        // Insertion order differs from date order: newest.jpg has the largest DATE_ADDED though it
        // is inserted second, so the cover must be picked by date.
        addImage("Trip", "first.jpg", 1_000_000_000L)
        addImage("Trip", "newest.jpg", 1_000_500_000L)
        addImage("Trip", "last.jpg", 1_000_100_000L)
        val covers = repository.getAllPhotoAlbums().associate { it.name to it.cover?.name }
        assertEquals("newest.jpg", covers["Trip"])
        // The Camera bucket's cover comes from the sample media.
        assertEquals("IMG_0003.jpg", covers["Camera"])
    }
}
