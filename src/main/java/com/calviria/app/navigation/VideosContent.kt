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
import com.calviria.app.ui.viewmodel.GalleryViewModel

/**
 * The Videos list: the media store's videos, loaded each time the screen is entered.
 */
class VideosContent(
    private val galleryViewModel: GalleryViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        LaunchedEffect(Unit) { galleryViewModel.loadVideos() }
        val videos by galleryViewModel.videos.collectAsState()
        val onPhotoClick = remember(galleryViewModel, navController) {
            { photo: Photo ->
                galleryViewModel.selectPhoto(photo)
                navController.navigate(Screen.PhotoDetail.createRoute(photo.id))
            }
        }
        val onBackClick: () -> Unit = remember(navController) { { navController.navigateUp() } }

        FilteredGalleryScreen(
            title = stringResource(id = R.string.videos),
            photos = videos,
            onPhotoClick = onPhotoClick,
            onBackClick = onBackClick
        )
    }
}
