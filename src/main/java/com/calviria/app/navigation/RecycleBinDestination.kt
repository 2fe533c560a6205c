/*
 * Shows the recycle bin by collecting the gallery view model's photo stream and keeping only
 * photos flagged as in the recycle bin. It passes RecycleBinScreen a set of callbacks: restore,
 * permanent delete and empty bin go to the view model, while opening a photo and going back go to
 * the nav controller. The list recomposes on every emission of the photos flow, so view model
 * changes show up on the next emission.
 */
package com.calviria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calviria.app.data.model.Photo
import com.calviria.app.ui.screen.RecycleBinScreen
import com.calviria.app.ui.viewmodel.GalleryViewModel

class RecycleBinDestination(
    private val galleryViewModel: GalleryViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val photos by galleryViewModel.photos.collectAsState()
        // Filtering reruns on each recomposition; when nothing is flagged, the screen still
        // renders, with an empty list.
        val deletedPhotos = photos.filter { it.isInRecycleBin }

        // The photo is selected in the view model before the detail route is pushed, so the
        // selection is already set when that destination opens.
        val onPhotoClick: (Photo) -> Unit = remember(galleryViewModel, navController) {
            { photo ->
                galleryViewModel.selectPhoto(photo)
                navController.navigate(Screen.PhotoDetail.createRoute(photo.id))
            }
        }

        // Each callback is remembered against its dependencies, so the same lambda instance is
        // reused across recompositions.
        val onRestore: (Photo) -> Unit = remember(galleryViewModel) {
            { photo -> galleryViewModel.restorePhoto(photo) }
        }

        val onPermanentDelete: (Photo) -> Unit = remember(galleryViewModel) {
            { photo -> galleryViewModel.permanentlyDeletePhoto(photo) }
        }

        val onEmptyBin: () -> Unit = remember(galleryViewModel) {
            { galleryViewModel.emptyRecycleBin() }
        }

        val onBack: () -> Unit = remember(navController) {
            { navController.navigateUp() }
        }

        RecycleBinScreen(
            deletedPhotos = deletedPhotos,
            onPhotoClick = onPhotoClick,
            onRestore = onRestore,
            onPermanentDelete = onPermanentDelete,
            onEmptyBin = onEmptyBin,
            onBack = onBack
        )
    }
}
