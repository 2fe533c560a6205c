package com.calviria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calviria.app.data.model.Photo
import com.calviria.app.ui.screen.PhotoDetailScreen
import com.calviria.app.ui.viewmodel.GalleryViewModel

@Composable
fun AnimatedContentScope.PhotoDetailRoute(
    backStackEntry: NavBackStackEntry,
    galleryViewModel: GalleryViewModel,
    navController: NavHostController
) {
    // A missing or non-numeric photoId becomes null, which matches no item, so the screen falls
    // through to navigating up.
    val photoId = backStackEntry.arguments?.getString("photoId")?.toLongOrNull()
    val allPhotos by galleryViewModel.photos.collectAsState()
    // Pages only through the photos kept where the opened one is (gallery, vault or recycle bin),
    // so swiping from the gallery never reaches vault or deleted photos.
    val opened = allPhotos.find { it.id == photoId }
    val photos = allPhotos.filter { it.isHidden == opened?.isHidden && it.isInRecycleBin == opened?.isInRecycleBin }
    val videos by galleryViewModel.videos.collectAsState()

    // Look in photos first, then fall back to videos, so both can be opened in the detail view
    val photoIndex = photos.indexOfFirst { it.id == photoId }
    // The detail screen pages only through the list the id was found in, so swiping never crosses
    // from photos into videos. An id present in both opens from photos.
    val pagedPhotos = if (photoIndex != -1) photos else videos
    val foundIndex = if (photoIndex != -1) photoIndex else videos.indexOfFirst { it.id == photoId }

    // foundIndex is -1 only when neither list holds the id. That branch leaves the screen once
    // through LaunchedEffect(Unit), not on every recomposition.
    if (foundIndex != -1) {
        // Callbacks are remembered against their captured objects so PhotoDetailScreen receives
        // the same lambda instances across recompositions.
        val onBack: () -> Unit = remember(navController) { { navController.navigateUp() } }
        val onEdit = remember(navController) { { photo: Photo -> navController.navigate(Screen.Editor.createRoute(photo.id)) } }
        // Delete and hide/unhide both leave the detail screen afterwards. Favorite toggling stays
        // on it.
        val onDelete: (Photo) -> Unit = remember(galleryViewModel, navController) {
            { photo: Photo -> galleryViewModel.deletePhoto(photo); navController.navigateUp() }
        }
        val onToggleHidden: (Photo) -> Unit = remember(galleryViewModel, navController) {
            { photo: Photo ->
                if (photo.isHidden) galleryViewModel.unhidePhoto(photo) else galleryViewModel.hidePhoto(photo)
                navController.navigateUp()
            }
        }
        val onToggleFavorite: (Photo) -> Unit = remember(galleryViewModel) { { photo: Photo -> galleryViewModel.toggleFavorite(photo) } }
        val onPlayVideo = remember(navController) { { photo: Photo -> navController.navigate(Screen.VideoPlayer.createRoute(photo.id)) } }
        val onEditVideo = remember(navController) { { photo: Photo -> navController.navigate(Screen.VideoEditor.createRoute(photo.id)) } }

        PhotoDetailScreen(
            photos = pagedPhotos,
            initialIndex = foundIndex,
            onBack = onBack,
            onEdit = onEdit,
            onDelete = onDelete,
            onToggleHidden = onToggleHidden,
            onToggleFavorite = onToggleFavorite,
            onPlayVideo = onPlayVideo,
            onEditVideo = onEditVideo,
            galleryViewModel = galleryViewModel
        )
    } else {
        // Nothing matches the requested id, so leave this screen. A screen that has already left
        // (hide, unhide) still recomposes here while it animates out: it must not pop the next one.
        LaunchedEffect(Unit) { if (navController.currentBackStackEntry == backStackEntry) navController.navigateUp() }
    }
}
