/*
 * Reads and writes wallpaper rotation settings in the context's preferences DataStore. Each setter
 * runs its own edit transaction on one key. wallpaperSettings maps every stored snapshot into a
 * WallpaperSettings and fills defaults for absent keys, so setter writes reach collectors as new
 * emissions.
 */
package com.calviria.app.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class WallpaperPreferences(private val context: Context) {

    companion object {
        val KEY_ENABLED = booleanPreferencesKey("wallpaper_enabled")
        val KEY_INTERVAL_MINUTES = longPreferencesKey("wallpaper_interval_minutes")
        val KEY_SOURCE_ALBUM = stringPreferencesKey("wallpaper_source_album")
        val KEY_LAST_WALLPAPER_TIME = longPreferencesKey("last_wallpaper_time")
    }

    /**
     * Emits again on every DataStore change; a store never written yields disabled, 1440 minutes,
     * album Favorites and time 0.
     */
    val wallpaperSettings: Flow<WallpaperSettings> = context.dataStore.data.map { preferences ->
        WallpaperSettings(
            isEnabled = preferences[KEY_ENABLED] ?: false,
            intervalMinutes = preferences[KEY_INTERVAL_MINUTES] ?: (24 * 60L), // Default: 1 day (1440 min)
            sourceAlbum = preferences[KEY_SOURCE_ALBUM] ?: "Favorites",
            lastWallpaperTime = preferences[KEY_LAST_WALLPAPER_TIME] ?: 0L
        )
    }

    suspend fun setEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[KEY_ENABLED] = enabled
        }
    }

    /**
     * Any Long is stored as given, including zero or negative values.
     */
    suspend fun setInterval(minutes: Long) {
        context.dataStore.edit { preferences ->
            preferences[KEY_INTERVAL_MINUTES] = minutes
        }
    }

    suspend fun setSourceAlbum(albumName: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_SOURCE_ALBUM] = albumName
        }
    }

    /**
     * Stores wall-clock milliseconds, so reading 0 means this key was never written.
     */
    suspend fun updateLastWallpaperTime() {
        context.dataStore.edit { preferences ->
            preferences[KEY_LAST_WALLPAPER_TIME] = System.currentTimeMillis()
        }
    }
}
