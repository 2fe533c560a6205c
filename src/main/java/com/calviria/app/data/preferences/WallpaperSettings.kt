/*
 * Holds one immutable snapshot of wallpaper settings read from preferences.
 */
package com.calviria.app.data.preferences

data class WallpaperSettings(
    val isEnabled: Boolean,
    val intervalMinutes: Long,
    val sourceAlbum: String,
    val lastWallpaperTime: Long
)
