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
    // viewModel() binds to the current back stack entry's ViewModelStoreOwner, so each editor
    // entry gets its own EditorViewModel.
    val editorViewModel: EditorViewModel = viewModel()

    // While selectedPhoto is null nothing is drawn, and unlike the detail route this screen does
    // not navigate away.
    selectedPhoto?.let { photo ->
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
