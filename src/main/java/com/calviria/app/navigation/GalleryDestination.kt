/*
 * Registers the gallery route and maps photo, edit and settings taps to their destinations on the
 * shared controller.
 */
package com.calviria.app.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.calviria.app.ui.screen.GalleryScreen
import com.calviria.app.ui.viewmodel.GalleryViewModel

internal fun NavGraphBuilder.galleryDestination(
    navController: NavHostController,
    galleryViewModel: GalleryViewModel
) {
    composable(route = Screen.Gallery.route) {
        // A photo tap stores the photo in the view model before navigating. An edit tap passes
        // only the photo id in the route.
        GalleryScreen(
            viewModel = galleryViewModel,
            onPhotoClick = { photo ->
                galleryViewModel.selectPhoto(photo)
                navController.navigate(Screen.PhotoDetail.createRoute(photo.id))
            },
            onEditClick = { photo ->
                navController.navigate(Screen.Editor.createRoute(photo.id))
            },
            onSettingsClick = {
                navController.navigate(Screen.Settings.route)
            }
        )
    }
}
