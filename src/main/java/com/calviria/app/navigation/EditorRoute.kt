package com.calviria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calviria.app.ui.screen.EditorScreen
import com.calviria.app.ui.viewmodel.EditorViewModel
import com.calviria.app.ui.viewmodel.GalleryViewModel

@Composable
fun AnimatedContentScope.EditorRoute(
    backStackEntry: NavBackStackEntry,
    galleryViewModel: GalleryViewModel,
    navController: NavHostController
) {
    val selectedPhoto by galleryViewModel.selectedPhoto.collectAsState()
    val photos by galleryViewModel.photos.collectAsState()
    // The route's id names the photo (the gallery's edit button selects none); the selection is
    // the fallback for a photo the list does not hold.
    val photoId = backStackEntry.arguments?.getString("photoId")?.toLongOrNull()
    val editedPhoto = photos.find { it.id == photoId } ?: selectedPhoto
    // viewModel() binds to the current back stack entry's ViewModelStoreOwner, so each editor
    // entry gets its own EditorViewModel.
    val editorViewModel: EditorViewModel = viewModel()

    // While no photo is found nothing is drawn, and unlike the detail route this screen does
    // not navigate away.
    editedPhoto?.let { photo ->
        val onBack: () -> Unit = remember(navController) { { navController.navigateUp() } }
        val onSave: () -> Unit = remember(editorViewModel, galleryViewModel, navController) {
            {
                // The gallery reload is requested before navigating up, so the returning screen
                // collects the saved result. A failed save stays on the editor.
                editorViewModel.savePhoto(
                    onSuccess = {
                        // Reload the gallery after saving
                        galleryViewModel.loadPhotos()
                        navController.navigateUp()
                    },
                    onError = { }
                )
            }
        }

        EditorScreen(
            photo = photo,
            viewModel = editorViewModel,
            onBack = onBack,
            onSave = onSave
        )
    }
}
