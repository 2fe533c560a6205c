/*
 * Shows the vault by filtering the shared gallery photo list to hidden photos and passing them to
 * VaultScreen. Tapping a photo selects it and opens the detail route by id, and back pops the
 * stack.
 */
package com.calviria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calviria.app.data.model.Photo
import com.calviria.app.ui.screen.VaultScreen
import com.calviria.app.ui.viewmodel.GalleryViewModel

@Composable
fun AnimatedContentScope.VaultRoute(
    backStackEntry: NavBackStackEntry,
    galleryViewModel: GalleryViewModel,
    navController: NavHostController
) {
    val photos by galleryViewModel.photos.collectAsState()
    // Only isHidden is checked, so a hidden photo also in the recycle bin is still listed.
    val hiddenPhotos = photos.filter { it.isHidden }

    val onPhotoClick = remember(galleryViewModel, navController) {
        { photo: Photo ->
            galleryViewModel.selectPhoto(photo)
            // The detail route pages only through photos whose hidden and recycle-bin flags match
            // the opened one, so swiping stays among these photos.
            navController.navigate(Screen.PhotoDetail.createRoute(photo.id))
        }
    }
    val onBack: () -> Unit = remember(navController) { { navController.navigateUp() } }

    VaultScreen(
        photos = hiddenPhotos,
        onPhotoClick = onPhotoClick,
        onBackClick = onBack
    )
}
