/*
 * Shows the music player screen for the entry's numeric musicId argument, and its back action
 * calls navigateUp on the shared controller. If no usable id is present, it leaves the screen
 * instead.
 */
package com.calviria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calviria.app.ui.screen.MusicPlayerScreen

/**
 * Composable content for music player screen.
 */
class AppNavigationMusicContent(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // The result is null if arguments are absent, the key is missing or the text is not a
        // Long; "42" gives 42L, "abc" gives null.
        val musicId = backStackEntry.arguments?.getString("musicId")?.toLongOrNull()
        if (musicId != null) {
            MusicPlayerScreen(
                musicId = musicId,
                onBack = { navController.navigateUp() }
            )
        } else {
            // No valid id: leave the screen
            LaunchedEffect(Unit) {
                // Inside LaunchedEffect(Unit), the pop runs once after composition rather than on
                // every recomposition.
                navController.navigateUp()
            }
        }
    }
}
