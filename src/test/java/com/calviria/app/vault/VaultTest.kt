/*
 * Covers the secure vault: PIN setup, unlock and change through dialogs, hiding a photo into the
 * app's vault folder and unhiding it into the media store. The stored PIN is read back through
 * UserPreferencesRepository, and noPin clears it before and after each test. One test skips the
 * UI, builds a GalleryViewModel directly and reads its private vault flag by reflection.
 */
package com.calviria.app.vault

import android.app.Application
import android.content.ContentValues
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.calviria.app.data.repository.UserPreferencesRepository
import com.calviria.app.ui.viewmodel.GalleryViewModel
import com.calviria.host.Driver
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VaultTest {
    @get:Rule val app = Driver()

    private val context get() = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * Blocks for the first value of the vaultPin flow, which is the PIN currently saved.
     */
    private val storedPin get() = runBlocking { UserPreferencesRepository(context).vaultPin.first() }
    /**
     * Where a hidden IMG_0001.jpg lands when no other vault file has that name.
     */
    private val vaultFile get() = File(app.activity.application.filesDir, "vault/IMG_0001.jpg")

    /** The preferences outlive a test in this JVM: start and leave each one with no PIN. */
    @Before @After
    fun noPin() = runBlocking { UserPreferencesRepository(context).saveVaultPin("") }

    private fun enter(label: String, pin: String) {
        app.click(label)
        // Typing into the field keeps whatever text it already holds, so enter is used only on
        // empty fields.
        app.type(pin)
    }

    private fun replace(label: String, pin: String) {
        // Replaces the whole text of the first node with this label, so a rejected PIN is swapped
        // out rather than appended to.
        app.compose.onAllNodes(hasText(label)).onFirst().performTextReplacement(pin)
    }

    private fun openVault() {
        app.click("Albums")
        app.click("Secure Vault")
    }

    private fun imageNames() = context.contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null
    )!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    @Test
    fun createPinHideSeeInVaultAndUnhide() {
        app.launch()
        openVault()
        app.waitFor("Set up vault PIN")
        enter("Enter PIN", "1234")
        enter("Confirm PIN", "1234")
        app.click("OK")
        app.waitFor("No hidden photos")
        // The PIN is saved exactly as typed.
        assertEquals("1234", storedPin)

        // Hide from the photo's detail: the file moves into the vault and leaves the media store
        app.back()
        app.click("Gallery")
        app.waitFor("IMG_0001.jpg")
        app.click("IMG_0001.jpg")
        app.click("More")
        app.click("Hide")
        app.waitUntil(5_000) { vaultFile.exists() }
        assertFalse("IMG_0001.jpg" in imageNames())

        openVault()
        app.waitFor("Unlock vault")
        // A locked vault does not list its photos until the PIN is accepted.
        assertFalse("IMG_0001.jpg" in app.texts())
        enter("Enter PIN", "1234")
        app.click("OK")
        app.waitFor("IMG_0001.jpg")

        // Unhide writes it back to the media store and empties the vault
        app.click("IMG_0001.jpg")
        app.click("More")
        app.click("Unhide")
        app.waitFor("No hidden photos")
        assertFalse(vaultFile.exists())
        assertTrue(File(app.media, "Pictures/CalviRia/IMG_0001.jpg").length() > 0)
        assertTrue("IMG_0001.jpg" in imageNames())
    }

    @Test
    fun wrongPinIsRefusedAndChangeAsksForTheOldPinFirst() {
        // With a PIN already saved, opening the vault shows the unlock prompt instead of setup.
        runBlocking { UserPreferencesRepository(context).saveVaultPin("1234") }
        app.launch()
        openVault()
        app.waitFor("Unlock vault")
        enter("Enter PIN", "9999")
        app.click("OK")
        app.waitFor("Wrong PIN")
        // After a wrong PIN the unlock prompt stays up, so the same field can be retried.
        assertTrue("Unlock vault" in app.texts())

        replace("Enter PIN", "1234")
        app.click("OK")
        app.waitFor("No hidden photos")

        app.click("More")
        app.click("Change PIN")
        enter("Old PIN", "1111")
        app.click("OK")
        app.waitFor("Wrong PIN")
        replace("Old PIN", "1234")
        app.click("OK")
        // Once the old PIN matches, the dialog asks for a new PIN and its confirmation.
        app.waitFor("Confirm PIN")
        enter("Enter PIN", "5678")
        enter("Confirm PIN", "5670")
        app.click("OK")
        // A confirmation that differs by one digit is refused and nothing is saved.
        app.waitFor("PINs do not match")
        replace("Confirm PIN", "5678")
        app.click("OK")
        // The dialog closes only after the two PINs agree, and then 5678 is stored.
        app.waitUntil(5_000) { "Change PIN" !in app.texts() }
        assertEquals("5678", storedPin)
    }

    @Test
    fun twoPhotosOfOneNameBothKeepTheirBytesInTheVault() {
        runBlocking { UserPreferencesRepository(context).saveVaultPin("1234") }
        // A second IMG_0001.jpg, in another folder, holding IMG_0003's bytes
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0001.jpg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Other/")
        }
        val other = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        // bytes[0] is the camera IMG_0001.jpg and bytes[1] is IMG_0003.jpg, which the second row
        // is given.
        val bytes = listOf("IMG_0001.jpg", "IMG_0003.jpg").map { File(app.media, "DCIM/Camera/$it").readBytes().toList() }
        context.contentResolver.openOutputStream(other)!!.use { it.write(bytes[1].toByteArray()) }
        // Setting IS_PENDING to 0 marks the written row as finished.
        context.contentResolver.update(other, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)

        val gallery = GalleryViewModel(context as Application)
        // The wait below needs the model to have found the stored PIN through this private flag
        // and to have loaded both same-named photos before hiding.
        val vaultSetup = GalleryViewModel::class.java.getDeclaredField("_isVaultSetup").apply { isAccessible = true }
        app.waitUntil { (vaultSetup.get(gallery) as StateFlow<*>).value == true && gallery.photos.value.count { it.name == "IMG_0001.jpg" } == 2 }
        gallery.photos.value.filter { it.name == "IMG_0001.jpg" }.forEach { gallery.hidePhoto(it) }
        app.waitUntil { "IMG_0001.jpg" !in imageNames() }
        val vault = File(context.filesDir, "vault").listFiles()!!
        // The second hidden file gets " (1)" before its extension instead of overwriting the
        // first. The two byte lists match the two sources, so neither photo's content is lost.
        assertEquals(setOf("IMG_0001.jpg", "IMG_0001 (1).jpg"), vault.map { it.name }.toSet())
        assertEquals(bytes.toSet(), vault.map { it.readBytes().toList() }.toSet())
    }

    @Test
    fun hidingWithoutAPinAsksForSetupAndKeepsThePhoto() {
        app.launch()
        app.waitFor("IMG_0002.jpg")
        app.click("IMG_0002.jpg")
        app.click("More")
        app.click("Hide")
        app.waitFor("Set up vault PIN")
        // Without a PIN, Hide opens setup and the photo stays in the media store with no vault
        // copy.
        assertFalse(File(app.activity.application.filesDir, "vault/IMG_0002.jpg").exists())
        assertTrue("IMG_0002.jpg" in imageNames())
    }
}
