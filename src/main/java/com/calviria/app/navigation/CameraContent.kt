package com.calviria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calviria.app.R
import com.calviria.app.data.model.Photo
import com.calviria.app.ui.screen.FilteredGalleryScreen
import com.calviria.app.ui.viewmodel.AlbumsViewModel
import com.calviria.app.ui.viewmodel.GalleryViewModel

/**
 * The Camera list: the photos of the device album (media-store bucket) named "Camera". An empty
 * list shows while no such album exists.
 */
class CameraContent(
    private val albumsViewModel: AlbumsViewModel,
    private val galleryViewModel: GalleryViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Read again each time the list shows (a photo may have gone from the detail)
        LaunchedEffect(Unit) { albumsViewModel.loadAlbums() }
        val albums by albumsViewModel.albums.collectAsState()
        val cameraPhotos = remember(albums) { albums.find { it.name == CAMERA_BUCKET }?.photos.orEmpty() }
        val onPhotoClick = remember(galleryViewModel, navController) {
            { photo: Photo ->
                galleryViewModel.selectPhoto(photo)
                navController.navigate(Screen.PhotoDetail.createRoute(photo.id))
            }
        }
        val onBackClick: () -> Unit = remember(navController) { { navController.navigateUp() } }

        FilteredGalleryScreen(
            title = stringResource(id = R.string.camera),
            photos = cameraPhotos,
            onPhotoClick = onPhotoClick,
            onBackClick = onBackClick
        )
    }

    private companion object {
        const val CAMERA_BUCKET = "Camera"
    }
}
