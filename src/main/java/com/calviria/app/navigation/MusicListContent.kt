package com.calviria.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.calviria.app.R
import com.calviria.app.data.model.Music
import com.calviria.app.ui.screen.MusicScreen
import com.calviria.app.ui.viewmodel.MusicViewModel

/**
 * The Music list: the media store's songs, loaded each time the screen is entered (so a song
 * deleted in the player is gone on return). A song opens the player.
 */
class MusicListContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val musicViewModel: MusicViewModel = viewModel()
        LaunchedEffect(Unit) { musicViewModel.loadMusic() }
        val songs by musicViewModel.musicList.collectAsState()
        val onMusicClick = remember(navController) {
            { music: Music -> navController.navigate(Screen.MusicPlayer.createRoute(music.id)) }
        }
        val onBackClick: () -> Unit = remember(navController) { { navController.navigateUp() } }

        MusicScreen(
            title = stringResource(id = R.string.music),
            songs = songs,
            onMusicClick = onMusicClick,
            onBackClick = onBackClick
        )
    }
}
