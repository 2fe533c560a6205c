/*
 * Registers the albums route in a navigation graph. The destination reads albums through a view
 * model supplied by the caller and turns every shortcut or album tap into a navigate call on the
 * shared controller.
 */
package com.calviria.app.navigation

import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.calviria.app.ui.screen.AlbumsScreen
import com.calviria.app.ui.viewmodel.AlbumsViewModel

/**
 * The view model comes in as a parameter, so its lifetime and state are decided by the caller, not
 * by this back stack entry.
 */
internal fun NavGraphBuilder.albumsDestination(
    navController: NavHostController,
    albumsViewModel: AlbumsViewModel
) {
    composable(route = Screen.Albums.route) {
        // Read again each time the tab shows, so changes made on other screens show here
        LaunchedEffect(Unit) { albumsViewModel.loadAlbums() }
        // Each shortcut pushes a fixed route onto the back stack. Only an album tap builds its
        // route from a value, the tapped album's name.
        AlbumsScreen(
            viewModel = albumsViewModel,
            onFavoritesClick = { navController.navigate(Screen.Favorites.route) },
            onScreenshotsClick = { navController.navigate(Screen.Screenshots.route) },
            onCameraClick = { navController.navigate(Screen.Camera.route) },
            onVideosClick = { navController.navigate(Screen.Videos.route) },
            onMusicClick = { navController.navigate(Screen.Music.route) },
            onVaultClick = { navController.navigate(Screen.Vault.route) },
            onRecycleClick = { navController.navigate(Screen.RecycleBin.route) },
            onDuplicatesClick = { navController.navigate(Screen.DuplicateFinder.route) },
            onWallpapersClick = { navController.navigate(Screen.WallpaperSettings.route) },
            onAlbumClick = { albumName ->
                navController.navigate(Screen.AlbumPhotos.createRoute(albumName))
            }
        )
    }
}
