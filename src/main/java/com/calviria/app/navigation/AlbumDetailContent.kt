/*
 * Shows the photos of one album, named by the "albumName" navigation argument and looked up in
 * both the device albums and the smart albums held by AlbumsViewModel. Albums are reloaded once on
 * entry, and both lists are collected as state so a new list triggers a fresh lookup. A matching
 * album's photos go to FilteredGalleryScreen, where a click selects the photo in GalleryViewModel
 * and then opens its detail route. When no album matches, the screen pops itself.
 */
package com.calviria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calviria.app.data.model.Photo
import com.calviria.app.ui.screen.FilteredGalleryScreen
import com.calviria.app.ui.viewmodel.AlbumsViewModel
import com.calviria.app.ui.viewmodel.GalleryViewModel

class AlbumDetailContent(
    private val albumsViewModel: AlbumsViewModel,
    private val galleryViewModel: GalleryViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val albumName = backStackEntry.arguments?.getString("albumName")
        // Read again each time the list shows (a photo may have gone from the detail)
        LaunchedEffect(Unit) { albumsViewModel.loadAlbums() }
        val albums by albumsViewModel.albums.collectAsState()
        val smartAlbums by albumsViewModel.smartAlbums.collectAsState()
        val album = albums.find { it.name == albumName }
        val smartAlbum = smartAlbums.find { it.title == albumName }

        // A device album takes precedence over a smart album with the same name: if both are
        // called "Trips", only the device album's photos are shown.
        val photos = album?.photos ?: smartAlbum?.photos
        // A null here means the lists as currently collected hold no match, and the lookup runs
        // again whenever either flow emits.
        if (photos != null) {
            FilteredGalleryScreen(
                title = albumName ?: "",
                photos = photos,
                onPhotoClick = remember(galleryViewModel, navController) {
                    { photo: Photo ->
                        galleryViewModel.selectPhoto(photo)
                        navController.navigate(Screen.PhotoDetail.createRoute(photo.id))
                    }
                },
                onBackClick = remember(navController) { { navController.navigateUp() } }
            )
        } else {
            // No device or smart album matches the requested name
            LaunchedEffect(Unit) {
                // Wrapping navigateUp in LaunchedEffect runs it once when this branch enters
                // composition rather than on every recomposition of the body.
                navController.navigateUp()
            }
        }
    }
}
