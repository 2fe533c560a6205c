/*
 * Covers the Gallery tab through the UI and calls GalleryViewModel and GalleryRepository directly.
 * The UI covers date groups, the sort menu, camera launch, long-press selection, vault PIN setup
 * and sharing. UI tests read screen positions with spot() and state through the activity's own
 * GalleryViewModel, while view-model tests build a separate instance with loaded(). Delete tests
 * turn off all-files access with a Robolectric AppOps shadow, so the view model waits for
 * onPermissionResult. Repository tests check favourites under an Android 10 SDK override and the
 * sort and date-grouping rules on photos made in memory.
 */
package com.calviria.app.gallery

import android.app.AppOpsManager
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.calviria.app.data.model.Photo
import com.calviria.app.data.model.SortOption
import com.calviria.app.data.repository.GalleryRepository
import com.calviria.app.data.repository.UserPreferencesRepository
import com.calviria.app.ui.viewmodel.GalleryViewModel
import com.calviria.host.Driver
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/** The Gallery tab (groups, sort, selection, vault setup, camera) and the view-model rules under it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryTest {
    @get:Rule val app = Driver()

    private val context: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Fetched from the activity's ViewModelProvider, so it is the instance the screens use.
     */
    private val gallery get() = ViewModelProvider(app.activity)[GalleryViewModel::class.java]

    /** Where a node is drawn, as one number that grows down the rows and along each row. */
    private fun spot(text: String) = app.compose.onAllNodes(hasText(text) or hasContentDescription(text)).onFirst()
        .fetchSemanticsNode().boundsInRoot.let { it.top * 10_000 + it.left }

    /** Runs the main looper until [done] holds (the view model works on it and on IO threads). */
    private fun loaded() = GalleryViewModel(context).also { vm -> app.waitUntil(5_000) { vm.photoGroups.value.isNotEmpty() } }

    @Test
    fun galleryGroupsByDateNewestFirstAndSortsFromTheMenu() {
        app.launch()
        // Waits up to 20 seconds for the first sample photo name to be drawn.
        app.waitFor("IMG_0003.jpg", 20_000)
        // The screenshot's date is its file's (the copy's), the photos' their EXIF capture times
        assertEquals(listOf("May 12, 2024", "May 11, 2024"), gallery.photoGroups.value.drop(1).map { it.title })
        // Screen order: the May 12 title, then IMG_0003, then IMG_0001 below it.
        assertTrue(spot("May 12, 2024") < spot("IMG_0003.jpg") && spot("IMG_0003.jpg") < spot("IMG_0001.jpg"))
        app.click("More options")
        // Choosing Name from the menu reorders the grid by name ascending.
        app.click("Name")
        assertTrue(spot("IMG_0001.jpg") < spot("IMG_0002.jpg") && spot("IMG_0002.jpg") < spot("IMG_0003.jpg"))
        app.click("Camera")
        // Camera starts the system still-image camera intent.
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, app.startedActivity()?.action)
    }

    @Test
    fun longPressSelectsHideAsksForAVaultPinFirstAndShareSendsTheSelection() {
        app.launch()
        app.waitFor("IMG_0003.jpg", 20_000)
        app.longClick("IMG_0003.jpg")
        // With no PIN yet, Hide opens the vault setup dialog instead of hiding.
        app.click("Hide selected")
        app.waitFor("Set up vault PIN")
        app.click("Enter PIN"); app.type("1234")
        app.click("Confirm PIN"); app.type("1234")
        app.click("OK")
        // Waits until the PIN entered twice is stored in user preferences.
        app.waitUntil(5_000) { runBlocking { UserPreferencesRepository(context).vaultPin.first() } == "1234" }
        // The gallery learns of the PIN through its own collector of the store
        val vaultSetup = GalleryViewModel::class.java.getDeclaredField("_isVaultSetup").apply { isAccessible = true }
        app.waitUntil { (vaultSetup.get(gallery) as StateFlow<*>).value == true }
        // With a PIN the same button hides the photo into the vault
        app.click("Hide selected")
        app.waitUntil { gallery.photos.value.any { it.isHidden && it.name == "IMG_0003.jpg" } }
        // A hidden photo stays in photos but is left out of the groups.
        assertFalse(gallery.photoGroups.value.flatMap { it.photos }.any { it.name == "IMG_0003.jpg" })
        app.longClick("IMG_0001.jpg")
        // In selection mode, a plain click adds a second photo.
        app.click("IMG_0002.jpg")
        assertTrue("2 selected" in app.texts())
        app.click("Share selected")
        // The started activity wraps the share intent in EXTRA_INTENT, and its stream list holds
        // both URIs.
        val shared = app.startedActivity()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(2, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
        // Sharing ends selection mode.
        assertFalse(gallery.isSelectionMode.value)
    }

    @Test
    fun searchFiltersByNameAndLeavingItRestoresTheGroups() {
        val vm = loaded()
        vm.toggleSearchMode()
        // The query matches without regard to case: img_000 finds the IMG_ names, in the order the
        // results list them.
        vm.updateSearchQuery("img_000")
        assertEquals(listOf("IMG_0003.jpg", "IMG_0001.jpg", "IMG_0002.jpg", "IMG_0004.jpg"), vm.searchResults.value.map { it.name })
        // While searching, the groups are empty.
        assertTrue(vm.photoGroups.value.isEmpty())
        vm.updateSearchQuery("nothing like it")
        assertTrue(vm.searchResults.value.isEmpty() && vm.photoGroups.value.isEmpty())
        // Leaving search clears the query and brings back the three groups.
        vm.toggleSearchMode()
        assertEquals("", vm.searchQuery.value)
        assertEquals(3, vm.photoGroups.value.size)
    }

    @Test
    fun selectionTogglesAndEndsEmpty() {
        val vm = loaded()
        val (a, b) = vm.photos.value.map { it.id }
        // Toggling a twice removes it, leaving only b.
        vm.togglePhotoSelection(a); vm.togglePhotoSelection(b); vm.togglePhotoSelection(a)
        assertEquals(setOf(b), vm.selectedPhotos.value)
        // Entering selection mode keeps the selection, and leaving it clears the selection.
        vm.toggleSelectionMode()
        assertEquals(setOf(b), vm.selectedPhotos.value)
        vm.toggleSelectionMode()
        assertTrue(vm.selectedPhotos.value.isEmpty())
    }

    /** Takes away all-files access, so a delete needs the system's confirmation. */
    private fun withoutFullAccess(): GalleryViewModel {
        // MODE_ERRORED for MANAGE_EXTERNAL_STORAGE removes all-files access for this app's uid.
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_ERRORED)
        return loaded()
    }

    /**
     * Row count for the photo's URI: 1 while it exists, 0 once it is deleted.
     */
    private fun rows(photo: Photo) = context.contentResolver.query(photo.uri, null, null, null, null)!!.use { it.count }

    @Test
    fun deniedDeleteRequestKeepsTheOriginalAndForgetsTheRequest() {
        val vm = withoutFullAccess()
        val photo = vm.photos.value.first()
        // Without access, deletePhoto flags the photo as in the recycle bin while the system
        // request is pending.
        vm.deletePhoto(photo)
        app.waitUntil(5_000) { vm.photos.value.first().isInRecycleBin }
        // The denial clears the pending request, so the later true has nothing to act on.
        vm.onPermissionResult(false)
        vm.onPermissionResult(true)
        // Runs queued main-looper work before checking.
        shadowOf(Looper.getMainLooper()).idle()
        // Both the row and the photo remain.
        assertEquals(1, rows(photo))
        assertTrue(vm.photos.value.any { it.id == photo.id })
    }

    @Test
    fun deletingASelectionWithoutFullAccessDeletesItOnceTheUserConfirms() {
        val vm = withoutFullAccess()
        val (a, b) = vm.photos.value
        vm.togglePhotoSelection(a.id); vm.togglePhotoSelection(b.id)
        // Deleting a selection clears it at once but leaves the rows in place until confirmation.
        vm.deleteSelectedPhotos()
        app.waitUntil(5_000) { vm.selectedPhotos.value.isEmpty() }
        assertEquals(1, rows(a))
        vm.onPermissionResult(true)
        // After confirmation, both rows are gone and both photos are flagged as in the recycle
        // bin.
        app.waitUntil(5_000) { rows(a) + rows(b) == 0 && vm.photos.value.count { it.isInRecycleBin } == 2 }
    }

    @Test
    fun favouritesAreStoredOnlyWhereTheMediaStoreKeepsThem() = runBlocking {
        val repo = GalleryRepository(context)
        // A copy pointing to a file in the app's vault folder, outside the media store.
        val inVault = repo.getAllPhotos().first().copy(uri = Uri.fromFile(File(context.filesDir, "vault/a.jpg")))
        repo.setFavorite(inVault, true)
        // No update statement is recorded for the vault URI.
        assertTrue(shadowOf(context.contentResolver).updateStatements.none { it.uri == inVault.uri })
        // Android 10 has no favourites column: the gallery still loads and a favourite stays in the list
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
        try {
            val photos = repo.getAllPhotos()
            // All five sample media items still load.
            assertEquals(5, photos.size)
            // setFavorite returns false at this level.
            assertFalse(repo.setFavorite(photos.first(), true))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
    }

    /**
     * Parses a local date in US format. The name's hash becomes the id, and both dates get the
     * parsed value.
     */
    private fun photo(name: String, date: String, size: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(date)!!
        .let { Photo(name.hashCode().toLong(), Uri.EMPTY, name, it, it, size, "image/jpeg", 1, 1) }

    @Test
    fun groupsSplitAtLocalMidnightAndStayNewestFirstWhateverTheSort() {
        val repo = GalleryRepository(context)
        // b is one minute before midnight and a one minute after, so they fall on different days.
        val photos = listOf(photo("b.jpg", "2024-05-11 23:59", 5), photo("a.jpg", "2024-05-12 00:01", 5), photo("C.jpg", "2024-05-12 09:00", 9))
        // The photos are sorted by ascending date first, yet the groups still come out newest day
        // first.
        val groups = repo.groupPhotosByDate(repo.sortPhotos(photos, SortOption.DATE_ASC))
        assertEquals(listOf("May 12, 2024", "May 11, 2024"), groups.map { it.title })
        // Within a day the ascending order stands: a at 00:01, then C at 09:00.
        assertEquals(listOf("a.jpg", "C.jpg"), groups[0].photos.map { it.name })
        // Names compare by character code; equal sizes keep their order
        assertEquals(listOf("C.jpg", "a.jpg", "b.jpg"), repo.sortPhotos(photos, SortOption.NAME_ASC).map { it.name })
        // SIZE_DESC puts C (9) first, then b and a, both 5, in list order.
        assertEquals(listOf("C.jpg", "b.jpg", "a.jpg"), repo.sortPhotos(photos, SortOption.SIZE_DESC).map { it.name })
    }
}
