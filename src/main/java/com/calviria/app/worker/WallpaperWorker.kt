/*
 * WorkManager coroutine job that sets the device wallpaper to a random photo when the wallpaper
 * setting is enabled. It reads the settings once, builds a photo list from the chosen source
 * album, decodes one photo from its content URI, applies it through WallpaperManager and then
 * stores the update time. Any exception ends the run as a failure.
 */
package com.calviria.app.worker

import android.app.WallpaperManager
import android.content.Context
import android.graphics.BitmapFactory
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.calviria.app.data.preferences.WallpaperPreferences
import com.calviria.app.data.repository.GalleryRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

class WallpaperWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    
    /**
     * Runs on the IO dispatcher because the preference read, the media queries and the bitmap
     * decoding all block.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val preferences = WallpaperPreferences(applicationContext)
            // first() takes one snapshot of the settings, so later changes do not affect this run.
            val settings = preferences.wallpaperSettings.first()
            
            if (!settings.isEnabled) {
                // Disabled returns success, so WorkManager does not retry the work.
                return@withContext Result.success()
            }
            
            val repository = GalleryRepository(applicationContext)
            val photos = when (settings.sourceAlbum) {
                "Favorites" -> {
                    repository.getAllPhotos().filter { it.isFavorite }
                }
                "All" -> repository.getAllPhotos()
                else -> {
                    // "Favorites" and "All" are matched first, so an album with either name is
                    // never looked up here.
                    val albums = repository.getAllPhotoAlbums()
                    // Unknown album: fall back to favorites
                    albums.find { it.name == settings.sourceAlbum }?.photos
                        ?: repository.getAllPhotos().filter { it.isFavorite }
                }
            }
            
            if (photos.isEmpty()) {
                return@withContext Result.failure()
            }
            
            val randomPhoto = photos.random()
            val inputStream = applicationContext.contentResolver.openInputStream(randomPhoto.uri)
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()
            
            if (bitmap != null) {
                val wallpaperManager = WallpaperManager.getInstance(applicationContext)
                wallpaperManager.setBitmap(bitmap)
                // The time is stored only after setBitmap has returned.
                preferences.updateLastWallpaperTime()
                // Recycling is safe here because setBitmap has already finished with the bitmap.
                bitmap.recycle()
                Result.success()
            } else {
                Result.failure()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Result.failure()
        }
    }
}
