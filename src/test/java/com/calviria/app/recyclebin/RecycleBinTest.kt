/*
 * Drives the recycle bin through the UI: deleting from a photo's detail, restoring, permanent
 * deletion and emptying the bin. Each step is checked against the media store through imageNames
 * and against the app's recycle_bin folder on disk. Two tests take away all-files access through
 * the AppOpsManager shadow, after which a deletion waits on the system's delete request.
 * answerDeleteRequest plays the user's answer by dispatching a result for the last IntentSender
 * request the activity started.
 */
package com.calviria.app.recyclebin

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.calviria.host.Driver
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecycleBinTest {
    @get:Rule val app = Driver()

    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    private val binDir get() = File(app.activity.application.filesDir, "recycle_bin")

    /**
     * Collects the DISPLAY_NAME of every image row, moving the cursor once per row; the tests
     * treat this list as the media store's contents.
     */
    private fun imageNames() = context.contentResolver.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DISPLAY_NAME), null, null, null
    )!!.use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }

    private fun deleteFromDetail(name: String) {
        app.waitFor(name)
        app.click(name)
        app.click("More")
        app.click("Delete")
        // The wait ends when the row leaves the store. Once access is revoked it ends at once,
        // because the row then stays until the system request is answered.
        app.waitUntil(5_000) { name !in imageNames() || revoked }
    }

    private fun openBin() {
        app.click("Albums")
        app.click("Recycle Bin")
    }

    /** The user turns "All files access" off in the device's settings. */
    private var revoked = false

    /**
     * Sets MODE_ERRORED for MANAGE_EXTERNAL_STORAGE on the app's uid. It also sets revoked so
     * deleteFromDetail stops waiting for the row to vanish.
     */
    private fun revokeAllFilesAccess() = shadowOf(context.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_ERRORED
    ).also { revoked = true }

    /**
     * The last request answered, kept so that each answer must come from a request started since
     * then.
     */
    private var answered: Any? = null

    /** The user's answer to the system's delete request, which the app must have just started. */
    private fun answerDeleteRequest(resultCode: Int) {
        val request = shadowOf(app.activity).lastIntentSenderRequest
        // The identity comparison fails if the activity has not started a new request since the
        // previous answer.
        assertTrue(request != null && request !== answered)
        answered = request
        // The activity's result registry hands resultCode to the launcher waiting on this request
        // code; waitForIdle then lets Compose apply the outcome.
        app.activity.activityResultRegistry.dispatchResult(request.requestCode, resultCode, null)
        app.compose.waitForIdle()
    }

    @Test
    fun deleteRestoreDeletePermanentlyAndEmpty() {
        app.launch()
        deleteFromDetail("IMG_0001.jpg")
        assertFalse("IMG_0001.jpg" in imageNames())
        openBin()
        app.waitFor("IMG_0001.jpg")
        app.click("Restore IMG_0001.jpg")
        app.waitFor("The recycle bin is empty")
        assertTrue("IMG_0001.jpg" in imageNames())
        // Restore writes the file back under Pictures/CalviRia with content and leaves no backup
        // in the bin folder.
        assertTrue(File(app.media, "Pictures/CalviRia/IMG_0001.jpg").length() > 0)
        assertEquals(0, binDir.list().orEmpty().size)

        app.back()
        app.click("Gallery")
        deleteFromDetail("IMG_0002.jpg")
        deleteFromDetail("IMG_0003.jpg")
        openBin()
        app.waitFor("IMG_0003.jpg")
        app.click("Delete IMG_0002.jpg permanently")
        app.waitUntil(5_000) { "IMG_0002.jpg" !in app.texts() }
        // Of the two backups for IMG_0002 and IMG_0003, permanent deletion removes one and leaves
        // one file.
        assertEquals(1, binDir.list().orEmpty().size)

        app.click("Empty bin")
        app.click("OK")
        app.waitFor("The recycle bin is empty")
        assertEquals(0, binDir.list().orEmpty().size)
        assertFalse(imageNames().any { it == "IMG_0002.jpg" || it == "IMG_0003.jpg" })
    }

    @Test
    fun withoutAllFilesAccessDeleteWaitsForTheSystemRequest() {
        app.launch()
        revokeAllFilesAccess()
        deleteFromDetail("IMG_0001.jpg")
        // Backed up and shown in the bin at once; the original goes only once the user confirms
        assertTrue("IMG_0001.jpg" in imageNames())
        openBin()
        app.waitFor("IMG_0001.jpg")
        answerDeleteRequest(Activity.RESULT_OK)
        // After RESULT_OK the original leaves the store, while the bin still lists the photo and
        // keeps one backup file.
        assertFalse("IMG_0001.jpg" in imageNames())
        app.waitFor("IMG_0001.jpg")
        assertEquals(1, binDir.list().orEmpty().size)
    }

    @Test
    fun emptyingABinOfRefusedDeletesAsksTheSystemAgain() {
        app.launch()
        revokeAllFilesAccess()
        deleteFromDetail("IMG_0001.jpg")
        // Cancelling leaves the original in the store even though the bin lists it.
        answerDeleteRequest(Activity.RESULT_CANCELED)
        openBin()
        app.click("Empty bin")
        app.click("OK")
        // Emptying the bin does not remove the original by itself; a new system request has to be
        // started and accepted before the row goes and the bin empties.
        assertTrue("IMG_0001.jpg" in imageNames())
        answerDeleteRequest(Activity.RESULT_OK)
        app.waitFor("The recycle bin is empty")
        assertFalse("IMG_0001.jpg" in imageNames())
        assertEquals(0, binDir.list().orEmpty().size)
    }
}
