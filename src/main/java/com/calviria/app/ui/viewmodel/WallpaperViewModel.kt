/*
 * Connects the wallpaper settings screen to stored preferences and to WorkManager scheduling. Each
 * setter writes its preference in a viewModelScope coroutine. Enabling or changing the interval
 * then schedules one unique periodic job that runs WallpaperWorker, and disabling cancels it.
 * setWallpaperNow enqueues a single extra run of the same worker. The exposed settings state is
 * also read back to decide whether to reschedule and which interval to use.
 */
package com.calviria.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.calviria.app.data.preferences.WallpaperPreferences
import com.calviria.app.worker.WallpaperWorker
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

class WallpaperViewModel(application: Application) : AndroidViewModel(application) {
    
    private val preferences = WallpaperPreferences(application)
    private val workManager = WorkManager.getInstance(application)
    
    /**
     * The value is null until the first preference emission, and collection stops 5 seconds after
     * the last subscriber leaves, so reads of settings.value in the setters may see null or a
     * value from before the latest write.
     */
    val settings = preferences.wallpaperSettings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    
    fun setEnabled(enabled: Boolean) {
        viewModelScope.launch {
            preferences.setEnabled(enabled)
            if (enabled) {
                scheduleWallpaperUpdate()
            } else {
                cancelWallpaperUpdate()
            }
        }
    }
    
    fun setInterval(minutes: Long) {
        viewModelScope.launch {
            preferences.setInterval(minutes)
            // If the settings are not loaded yet, the null check skips rescheduling. The new
            // minutes are passed explicitly because settings.value may still hold the old interval
            // just after the write.
            if (settings.value?.isEnabled == true) {
                scheduleWallpaperUpdate(minutes)
            }
        }
    }
    
    fun setSourceAlbum(albumName: String) {
        viewModelScope.launch {
            preferences.setSourceAlbum(albumName)
        }
    }
    
    /**
     * This one-off run has no constraints and no unique name, so cancelling the periodic schedule
     * does not remove it.
     */
    fun setWallpaperNow() {
        val updateRequest = OneTimeWorkRequestBuilder<WallpaperWorker>()
            .build()
        workManager.enqueue(updateRequest)
    }
    
    private fun scheduleWallpaperUpdate(intervalMinutes: Long? = null) {
        // The explicit argument wins, then the stored interval, then 1440 minutes. For example,
        // setEnabled(true) before settings have loaded schedules a daily job.
        val interval = intervalMinutes ?: settings.value?.intervalMinutes ?: 1440L // Default 24 hours
        
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
            .setRequiresBatteryNotLow(true)
            .build()
        
        val workRequest = PeriodicWorkRequestBuilder<WallpaperWorker>(
            interval, TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .addTag("wallpaper_worker")
            .build()
        
        // The unique name links this call to cancelWallpaperUpdate. With the UPDATE policy, a
        // reschedule changes the already-enqueued job instead of adding a second one.
        workManager.enqueueUniquePeriodicWork(
            "auto_wallpaper_changer",
            ExistingPeriodicWorkPolicy.UPDATE,
            workRequest
        )
    }
    
    private fun cancelWallpaperUpdate() {
        workManager.cancelUniqueWork("auto_wallpaper_changer")
    }
}
