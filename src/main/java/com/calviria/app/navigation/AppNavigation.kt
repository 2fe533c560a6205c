/*
 * Builds the app's root screen: a Scaffold whose bottom bar and NavHost share one
 * NavHostController, with each route mapped to a content builder that gets the shared gallery and
 * albums view models it needs. Permission requests emitted by the gallery view model go to a
 * system intent-sender launcher, and its result is handed back to that same view model. The bottom
 * bar watches the controller's current back stack entry, so it only appears while the Gallery or
 * Albums route is on top.
 */
package com.calviria.app.navigation

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.calviria.app.R
import com.calviria.app.ui.viewmodel.AlbumsViewModel
import com.calviria.app.ui.viewmodel.GalleryViewModel

@Composable
fun AppNavigation(
    galleryViewModel: GalleryViewModel = viewModel(),
    startDestination: String = Screen.Gallery.route,
    onOnboardingFinished: () -> Unit = {},
) {
    // The same controller instance must reach both the bottom bar and the NavHost, otherwise the
    // bar would not see route changes made inside the graph.
    val navController = rememberNavController()
    val context = LocalContext.current
    // Created here rather than inside a destination, so one AlbumsViewModel is shared by the
    // Albums, album photos, Camera and wallpaper destinations instead of each getting its own.
    val albumsViewModel: AlbumsViewModel = viewModel()

    // The result is reduced to a boolean: only RESULT_OK counts as granted, so a cancelled dialog
    // or any other code reports false.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        galleryViewModel.onPermissionResult(result.resultCode == Activity.RESULT_OK)
    }

    // Forwards permission requests from the view model to the system dialog
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once and is not restarted on recomposition; it stops
        // when AppNavigation leaves composition.
        galleryViewModel.permissionRequest.collect(AppNavigationPermissionCollector(permissionLauncher))
    }

    // The inner padding is applied to the NavHost so destination content is laid out clear of the
    // bottom bar.
    Scaffold(
        bottomBar = { BottomNavigationBar(navController) },
        containerColor = MaterialTheme.colorScheme.background
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = Modifier.padding(innerPadding)
        ) {
            // Each content builder is constructed and then invoked immediately with the
            // destination's animated scope and its back stack entry.
            composable(Screen.Onboarding.route) {
                AppNavigationOnboardingContent(onOnboardingFinished, navController)(this, it)
            }
            // Gallery and Albums are registered through helper extensions on the graph builder
            // rather than inline composable calls.
            galleryDestination(navController, galleryViewModel)
            albumsDestination(navController, albumsViewModel)
            composable(Screen.AlbumPhotos.route) {
                AlbumDetailContent(albumsViewModel, galleryViewModel, navController)(this, it)
            }
            composable(Screen.Favorites.route) {
                FavoritesContent(galleryViewModel, navController)(this, it)
            }

            composable(Screen.Screenshots.route) {
                ScreenshotsContent(galleryViewModel, navController)(this, it)
            }

            composable(Screen.Camera.route) {
                CameraContent(albumsViewModel, galleryViewModel, navController)(this, it)
            }

            composable(Screen.Videos.route) {
                VideosContent(galleryViewModel, navController)(this, it)
            }

            composable(Screen.Music.route) {
                MusicListContent(navController)(this, it)
            }

            composable(Screen.MusicPlayer.route) {
                AppNavigationMusicContent(navController)(this, it)
            }

            // These routes receive the back stack entry as an ordinary argument instead of being
            // invoked with the scope and entry.
            composable(Screen.PhotoDetail.route) {
                PhotoDetailRoute(it, galleryViewModel, navController)
            }
            composable(Screen.Editor.route) {
                EditorRoute(it, galleryViewModel, navController)
            }

            composable(Screen.Vault.route) {
                VaultRoute(it, galleryViewModel, navController)
            }

            composable(Screen.RecycleBin.route) {
                RecycleBinDestination(galleryViewModel, navController)(this, it)
            }

            composable(Screen.VideoPlayer.route) {
                VideoPlayerDestination(galleryViewModel, navController)(this, it)
            }

            composable(Screen.VideoEditor.route) {
                VideoEditorRoute(galleryViewModel, navController)(this, it)
            }

            composable(Screen.DuplicateFinder.route) {
                DuplicateFinderRoute(galleryViewModel, navController)(this, it)
            }

            composable(Screen.WallpaperSettings.route) {
                WallpaperRoute(navController, albumsViewModel)(this, it)
            }

            settingsDestination(navController)
        }
    }
}

@Composable
fun BottomNavigationBar(navController: NavHostController) {
    // List order is the left-to-right order of items in the bar.
    val items = listOf(
        BottomNavItem(R.string.gallery, Icons.Default.PhotoLibrary, Screen.Gallery.route),
        BottomNavItem(R.string.albums, Icons.Default.Folder, Screen.Albums.route)
    )

    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route

    // A null route, as before the first destination is on the stack, also hides the bar.
    if (items.map { it.route }.contains(currentRoute)) {
        NavigationBar(
            containerColor = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface
        ) {
            items.forEach { item ->
                NavigationBarItem(
                    selected = currentRoute == item.route,
                    onClick = {
                        if (currentRoute != item.route) {
                            // Tapping the item that is already selected is ignored, so it never
                            // pushes a second navigation.
                            navController.navigate(item.route) {
                                // Popping back to Gallery keeps it as the base of the stack, so
                                // back from Albums returns to Gallery; saveState together with
                                // restoreState lets each tab resume where it was left, and
                                // launchSingleTop stops a second copy of the same route from being
                                // stacked. Example: with the stack Gallery, Albums, tapping
                                // Gallery pops Albums while saving its state, leaving just
                                // Gallery.
                                popUpTo(Screen.Gallery.route) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        }
                    },
                    icon = { bottomNavIcon(item) },
                    label = { bottomNavLabel(item) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = MaterialTheme.colorScheme.primary,
                        selectedTextColor = MaterialTheme.colorScheme.primary,
                        indicatorColor = MaterialTheme.colorScheme.primaryContainer,
                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                )
            }
        }
    }
}
