/*
 * Provides the wallpaper settings destination. It creates a wallpaper view model scoped to this
 * back stack entry and, once when the destination enters composition, asks the shared albums view
 * model to reload. It then passes both view models to the settings screen, with back navigation
 * bound to the controller.
 */
package com.calviria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calviria.app.ui.screen.WallpaperSettingsScreen
import com.calviria.app.ui.viewmodel.AlbumsViewModel
import com.calviria.app.ui.viewmodel.WallpaperViewModel

internal class WallpaperRoute(
    private val navController: NavHostController,
    private val albumsViewModel: AlbumsViewModel
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val wallpaperViewModel: WallpaperViewModel = viewModel()
        // The source albums as they are now
        LaunchedEffect(Unit) { albumsViewModel.loadAlbums() }
        WallpaperSettingsScreen(
            onBackClick = { navController.navigateUp() },
            viewModel = wallpaperViewModel,
            albumsViewModel = albumsViewModel
        )
    }
}
