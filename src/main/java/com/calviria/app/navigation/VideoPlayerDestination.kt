/*
 * Reads a photo id from the back stack arguments and looks it up first in the view model's photos
 * list, then in its videos list. A match is shown in VideoPlayerScreen; with no match, the
 * destination pops itself off the back stack instead of rendering anything.
 */
package com.calviria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.calviria.app.ui.screen.VideoPlayerScreen
import com.calviria.app.ui.viewmodel.GalleryViewModel

class VideoPlayerDestination(
    private val galleryViewModel: GalleryViewModel,
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing or non-numeric photoId becomes null rather than throwing.
        val photoId = backStackEntry.arguments?.getString("photoId")?.toLongOrNull()
        val photos by galleryViewModel.photos.collectAsState()
        val videos by galleryViewModel.videos.collectAsState()

        // Find the photo in either photos or videos list
        val photo = photos.find { it.id == photoId } ?: videos.find { it.id == photoId }

        if (photo != null) {
            val onBack: () -> Unit = remember(navController) {
                { navController.navigateUp() }
            }

            VideoPlayerScreen(
                photo = photo,
                onBack = onBack
            )
        } else {
            // Keyed on Unit, so navigateUp runs once while this branch stays in composition, not
            // on every recomposition.
            LaunchedEffect(Unit) {
                navController.navigateUp()
            }
        }
    }
}
