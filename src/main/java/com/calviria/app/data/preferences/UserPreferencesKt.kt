/*
 * Binds two separately named DataStore files to Context, so user settings and wallpaper settings
 * are stored apart.
 */
@file:JvmName("UserPreferencesKt")

package com.calviria.app.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once at top level, this delegate gives a single store per process for this file name.
 */
val Context.userDataStore: DataStore<Preferences> by preferencesDataStore(name = "user_prefs")

/** The wallpaper settings' own store, read by WallpaperPreferences. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "wallpaper_prefs")
