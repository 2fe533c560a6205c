/*
 * Shows the favourite photos from GalleryViewModel's shared photo list in FilteredGalleryScreen
 * under the localized favourites title. The list is collected as state and filtered to entries
 * with isFavorite set. A photo click selects it in the view model and then navigates to its detail
 * route, and back pops the stack. The scope and backStackEntry parameters are accepted but not
 * read.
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

class FavoritesContent(
    private val galleryViewModel: GalleryViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val photos by galleryViewModel.photos.collectAsState()
        // Keyed on photos, so the filter reruns only when the collected list changes and other
        // recompositions reuse the last result.
        val favoritePhotos = remember(photos) { photos.filter { it.isFavorite } }
        val favoritesTitle = stringResource(id = R.string.favorites)
        // Remembered so the same lambda instance is passed on every recomposition until
        // galleryViewModel or navController changes.
        val onPhotoClick = remember(galleryViewModel, navController) {
            { photo: Photo ->
                galleryViewModel.selectPhoto(photo)
                navController.navigate(Screen.PhotoDetail.createRoute(photo.id))
            }
        }
        val onBackClick: () -> Unit = remember(navController) { { navController.navigateUp() } }

        FilteredGalleryScreen(
            title = favoritesTitle,
            photos = favoritePhotos,
            onPhotoClick = onPhotoClick,
            onBackClick = onBackClick
        )
    }
}
