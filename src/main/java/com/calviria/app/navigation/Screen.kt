package com.calviria.app.navigation

import android.net.Uri

/**
 * Every route of the NavHost. Routes with an argument name it in braces; createRoute fills it in.
 */
sealed class Screen(val route: String) {
    object Onboarding : Screen("onboarding")
    object Gallery : Screen("gallery")
    object Albums : Screen("albums")
    object AlbumPhotos : Screen("album_photos/{albumName}") {
        fun createRoute(albumName: String) = "album_photos/${Uri.encode(albumName)}"
    }
    object Favorites : Screen("favorites")
    object Screenshots : Screen("screenshots")
    object Camera : Screen("camera")
    object Videos : Screen("videos")
    object Music : Screen("music")
    object MusicPlayer : Screen("music_player/{musicId}") {
        fun createRoute(musicId: Long) = "music_player/$musicId"
    }
    object PhotoDetail : Screen("photo_detail/{photoId}") {
        fun createRoute(photoId: Long) = "photo_detail/$photoId"
    }
    object Editor : Screen("editor/{photoId}") {
        fun createRoute(photoId: Long) = "editor/$photoId"
    }
    object VideoPlayer : Screen("video_player/{photoId}") {
        fun createRoute(photoId: Long) = "video_player/$photoId"
    }
    object VideoEditor : Screen("video_editor/{photoId}") {
        fun createRoute(photoId: Long) = "video_editor/$photoId"
    }
    object Vault : Screen("vault")
    object RecycleBin : Screen("recycle_bin")
    object DuplicateFinder : Screen("duplicate_finder")
    object WallpaperSettings : Screen("wallpaper_settings")
    object Settings : Screen("settings")
}
