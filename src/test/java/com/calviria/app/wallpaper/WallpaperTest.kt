/*
 * Checks the auto-wallpaper feature in three ways: through the screen, driven by the Driver rule;
 * by running WallpaperWorker's doWork directly against stored settings; and by calling
 * WallpaperViewModel's setters while watching WorkManager. Before each test the @Before method
 * clears the preferences and installs a test WorkManager whose executor runs work on the calling
 * thread. Results are read from three places: the first value of the settings flow, the system
 * wallpaper that Robolectric's WallpaperManager shadow holds, and the WorkInfo list of the unique
 * work named auto_wallpaper_changer.
 */
package com.calviria.app.wallpaper

import android.app.Application
import android.app.WallpaperManager
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.datastore.preferences.core.edit
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.calviria.app.data.preferences.WallpaperPreferences
import com.calviria.app.data.preferences.dataStore
import com.calviria.app.data.repository.GalleryRepository
import com.calviria.app.ui.viewmodel.WallpaperViewModel
import com.calviria.app.worker.WallpaperWorker
import com.calviria.host.Driver
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Auto wallpaper: the settings screen, its view model's scheduling and WallpaperWorker's rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperTest {
    /**
     * Only the first test launches the activity through this rule; the view model test uses just
     * its waitUntil, which idles the main looper until a condition holds.
     */
    @get:Rule val app = Driver()

    /**
     * Each access builds a new WallpaperPreferences from the current test's Application.
     */
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private val preferences get() = WallpaperPreferences(context)

    @Before
    fun freshSettingsAndWorkManager() {
        // The store outlives a test in the same sandbox: start each from the defaults
        runBlocking { context.dataStore.edit { it.clear() } }
        // Work runs on the caller's thread; periodic work waits for its constraints
        val config = Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        // Installed before each test, so that WorkManager.getInstance in periodicWork() returns
        // this test instance.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, config)
    }

    @Test
    fun enableChooseSourceAndSetNowSetsTheWallpaper() {
        app.launch(onboarded = true)
        app.click("Albums")
        app.click("Auto Wallpaper")
        // onNode fails unless exactly one toggleable node is on screen, so the screen must show
        // only the enable switch at this point.
        app.compose.onNode(isToggleable()).performClick()
        app.waitFor("Source Album")
        app.click("Source Album")
        app.click("Camera")
        app.waitFor("Camera")
        app.click("Set Wallpaper Now")
        // Polls for up to 10_000 ms until a nonzero lastWallpaperTime is stored, the sign that a
        // wallpaper was set.
        app.waitUntil(10_000) { settings().lastWallpaperTime > 0 }
        assertTrue(settings().isEnabled)
        assertEquals("Camera", settings().sourceAlbum)
        assertNotNull(wallpaper())
        // Enabling the switch must also have enqueued the periodic work; any state that is not
        // finished (ENQUEUED, RUNNING or BLOCKED) counts.
        assertTrue(periodicWork().any { !it.state.isFinished })
    }

    @Test
    fun disabledCountsAsSuccessAndSetsNothing() {
        // runWorker calls doWork directly, so the result comes from the worker alone and
        // WorkManager plays no part.
        assertEquals(ListenableWorker.Result.success(), runWorker(enabled = false, source = "All"))
        assertNull(wallpaper())
    }

    @Test
    fun emptySourceFails() {
        // No sample photo is a favourite
        assertEquals(ListenableWorker.Result.failure(), runWorker(enabled = true, source = "Favorites"))
        // A failed run must change neither the wallpaper nor the timestamp; 0 is what the cleared
        // store gives.
        assertNull(wallpaper())
        assertEquals(0L, settings().lastWallpaperTime)
    }

    @Test
    fun unknownAlbumFallsBackToFavourites() {
        val repository = GalleryRepository(context)
        // Makes the first listed photo the only favourite, so a wallpaper as wide as this photo
        // must have come from it.
        val favourite = runBlocking { repository.getAllPhotos().first().also { repository.setFavorite(it, true) } }
        // No photo has this album name, and the worker is expected to fall back to the favourites.
        assertEquals(ListenableWorker.Result.success(), runWorker(enabled = true, source = "No Such Album"))
        assertEquals(favourite.width, wallpaper()!!.width)
        assertTrue(settings().lastWallpaperTime > 0)
    }

    @Test
    fun intervalReschedulesOnlyWhenEnabled() {
        // Built straight from the Application, without a screen, so the test must collect the
        // settings itself.
        val viewModel = WallpaperViewModel(context)
        // The screen's subscription: the view model reads the settings while someone collects them
        viewModel.viewModelScope.launch { viewModel.settings.collect {} }
        // With the switch off, the new interval should be stored but no work should be scheduled.
        viewModel.setInterval(30)
        app.waitUntil { viewModel.settings.value?.intervalMinutes == 30L }
        // The sleep and the looper idle give any scheduling that setInterval started time to
        // finish, so an empty list means nothing was enqueued rather than nothing yet.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(periodicWork().isEmpty())

        viewModel.setEnabled(true)
        app.waitUntil { viewModel.settings.value?.isEnabled == true && periodicWork().any { !it.state.isFinished } }
        viewModel.setInterval(60)
        // 60 minutes is 60 * 60_000 = 3_600_000 ms; this value shows the running work was replaced
        // with the new period.
        app.waitUntil { periodicWork().any { it.periodicityInfo?.repeatIntervalMillis == 60 * 60_000L } }
        viewModel.setEnabled(false)
        // Cancelled work stays listed under its unique name with the state CANCELLED.
        app.waitUntil { periodicWork().all { it.state == WorkInfo.State.CANCELLED } }
    }

    /**
     * Both settings are written before the worker is built, so doWork reads them; the builder
     * gives a worker for this context outside any WorkManager queue.
     */
    private fun runWorker(enabled: Boolean, source: String): ListenableWorker.Result = runBlocking {
        preferences.setEnabled(enabled)
        preferences.setSourceAlbum(source)
        TestListenableWorkerBuilder<WallpaperWorker>(context).build().doWork()
    }

    /**
     * Blocks for the first value the settings flow emits.
     */
    private fun settings() = runBlocking { preferences.wallpaperSettings.first() }

    /**
     * The shadow keeps the bitmap set for the home screen flag; null means no wallpaper was set in
     * this test.
     */
    private fun wallpaper(): Bitmap? =
        shadowOf(WallpaperManager.getInstance(context)).getBitmap(WallpaperManager.FLAG_SYSTEM)

    /**
     * get() blocks until WorkManager answers the lookup of that unique name.
     */
    private fun periodicWork(): List<WorkInfo> =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("auto_wallpaper_changer").get()
}
