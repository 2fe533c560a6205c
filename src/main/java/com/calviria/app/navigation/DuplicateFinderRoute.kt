/*
 * Builds the duplicate finder destination as an object that can be passed as navigation route
 * content. It takes the shared gallery view model and the nav controller, creates a view model for
 * this screen, and hands back-navigation to the controller.
 */
package com.calviria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calviria.app.ui.screen.DuplicateFinderScreen
import com.calviria.app.ui.viewmodel.DuplicateFinderViewModel
import com.calviria.app.ui.viewmodel.GalleryViewModel

internal class DuplicateFinderRoute(
    private val galleryViewModel: GalleryViewModel,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // viewModel() resolves against the current back stack entry, so this instance survives
        // recomposition and is cleared only when the destination is popped.
        val duplicateFinderViewModel: DuplicateFinderViewModel = viewModel()
        // On leaving, the Gallery and the Recycle Bin read the photos again, as after the editor's save
        DisposableEffect(Unit) { onDispose { galleryViewModel.loadPhotos() } }
        DuplicateFinderScreen(
            onBack = { navController.navigateUp() },
            viewModel = duplicateFinderViewModel
        )
    }
}
