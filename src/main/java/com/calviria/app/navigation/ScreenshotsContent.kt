/*
 * Shows the photos from GalleryViewModel's shared list whose file names look like screenshots, in
 * FilteredGalleryScreen under the localized screenshots title. The collected list is filtered by
 * case-insensitive substring checks on the name. A photo click selects it in the view model and
 * then opens its detail route, and back pops the stack. The scope and backStackEntry parameters
 * are not read.
 */
package com.calviria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calviria.app.R
import com.calviria.app.data.model.Photo
import com.calviria.app.ui.screen.FilteredGalleryScreen
import com.calviria.app.ui.viewmodel.GalleryViewModel

class ScreenshotsContent(
    private val galleryViewModel: GalleryViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val photos by galleryViewModel.photos.collectAsState()
        val screenshots = remember(photos) {
            // Matching is by substring, so "Screenshot_01.png" and "SplashScreen.jpg" both qualify
            // while "IMG_0042.jpg" does not.
            photos.filter { 
                it.name.contains("screenshot", ignoreCase = true) ||
                it.name.contains("screen", ignoreCase = true)
            }
        }
        val screenshotsTitle = stringResource(id = R.string.screenshots)
        // Remembered so the click lambda keeps one instance across recompositions until either
        // captured dependency changes.
        val onPhotoClick = remember(galleryViewModel, navController) {
            { photo: Photo ->
                galleryViewModel.selectPhoto(photo)
                navController.navigate(Screen.PhotoDetail.createRoute(photo.id))
            }
        }
        val onBackClick: () -> Unit = remember(navController) { { navController.navigateUp() } }
        
        FilteredGalleryScreen(
            title = screenshotsTitle,
            photos = screenshots,
            onPhotoClick = onPhotoClick,
            onBackClick = onBackClick
        )
    }
}
