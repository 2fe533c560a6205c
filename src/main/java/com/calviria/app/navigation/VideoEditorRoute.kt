/*
 * Looks up the media id from the route arguments in the gallery's photo list and then its video
 * list, and opens the video editor for the match, or navigates back when nothing matches. Saving
 * and audio extraction are passed to the editor view model, and toasts report each outcome.
 */
package com.calviria.app.navigation

import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calviria.app.R
import com.calviria.app.ui.screen.VideoEditorScreen
import com.calviria.app.ui.viewmodel.GalleryViewModel
import com.calviria.app.ui.viewmodel.VideoEditorViewModel

internal class VideoEditorRoute(
    private val galleryViewModel: GalleryViewModel,
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Null when the argument is missing, is not a number, or is outside the Long range.
        val photoId = backStackEntry.arguments?.getString("photoId")?.toLongOrNull()
        val photos by galleryViewModel.photos.collectAsState()
        val videos by galleryViewModel.videos.collectAsState()
        val videoEditorViewModel: VideoEditorViewModel = viewModel()
        // Photos are searched before videos, so an id found in both lists resolves to the photo
        // entry. Because both lists are collected as state, this lookup runs again whenever either
        // list changes.
        val video = photos.find { it.id == photoId } ?: videos.find { it.id == photoId }
        // Captured here so the save and extraction callbacks, which run outside composition, can
        // show toasts.
        val context = LocalContext.current

        if (video != null) {
            // A successful save reloads the gallery and then pops the screen. A failed save only
            // shows a long toast and keeps the editor open. Audio extraction never reloads or
            // navigates.
            VideoEditorScreen(
                video = video,
                viewModel = videoEditorViewModel,
                onBack = { navController.navigateUp() },
                onSave = {
                    videoEditorViewModel.saveVideo(
                        onSuccess = {
                            Toast.makeText(context, context.getString(R.string.video_saved_success), Toast.LENGTH_SHORT).show()
                            galleryViewModel.loadPhotos()
                            navController.navigateUp()
                        },
                        onError = { msg ->
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                        }
                    )
                },
                onExtractAudio = {
                    videoEditorViewModel.extractAudioToMp3(
                        onSuccess = {
                            Toast.makeText(context, context.getString(R.string.audio_extracted_success), Toast.LENGTH_LONG).show()
                        },
                        onError = { msg ->
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                        }
                    )
                }
            )
        } else {
            // No matching media for the given id: leave the screen
            LaunchedEffect(Unit) { navController.navigateUp() }
        }
    }
}
