/*
 * Plays one video full screen under a top bar with a back button. An ExoPlayer is built, prepared
 * and set to play for the photo's URI, then handed to a PlayerView. While the screen is shown, a
 * lifecycle observer pauses playback each time the owner reaches ON_PAUSE. The observer and player
 * are then passed to VideoPlayerDisposableEffect, whose result is this effect's disposal.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.calviria.app.data.model.Photo

/**
 * Plays [photo] (a video) with ExoPlayer and its standard controls. Playback pauses while the
 * screen is in the background and the player is released when the screen leaves.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoPlayerScreen(photo: Photo, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on the URI, so recompositions reuse the same player and a different video gets a newly
    // built one.
    val exoPlayer = remember(photo.uri) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(photo.uri))
            prepare()
            // Set after prepare, so playback starts by itself once enough media is buffered.
            playWhenReady = true
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on owner and player, so a new player or owner restarts the effect and registers a
    // fresh observer.
    DisposableEffect(lifecycleOwner, exoPlayer) {
        // Only ON_PAUSE is handled, so coming back to the screen leaves the video paused until the
        // user presses play.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) exoPlayer.pause()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect block must end with its onDispose result, so this call's return value
        // is what runs when the effect leaves.
        VideoPlayerDisposableEffect(lifecycleOwner, observer, exoPlayer)
    }

    // The factory runs once, and the scaffold padding keeps the video below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(photo.name) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        AndroidView(
            factory = { PlayerView(it).apply { player = exoPlayer } },
            modifier = Modifier.fillMaxSize().padding(padding)
        )
    }
}
