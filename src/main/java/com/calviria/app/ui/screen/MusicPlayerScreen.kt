/*
 * Plays one song through SimpleMusicPlayerViewModel, while MusicViewModel supplies the device's
 * song list. Three effects order the start-up: the songs are loaded once, the requested song
 * starts when it is found and is not already current, and once the service is bound and songs
 * exist the whole list becomes the playlist without restarting playback. The screen shows the
 * player's current song, falling back to the requested one before the player reports any. Controls
 * call the player view model directly. The slider keeps a local drag value, so playback updates
 * don't move it under the finger, and it seeks only when the drag ends.
 */
package com.calviria.app.ui.screen

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.RingVolume
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calviria.app.service.SimpleMusicService
import com.calviria.app.ui.viewmodel.MusicViewModel
import com.calviria.app.ui.viewmodel.SimpleMusicPlayerViewModel

/**
 * Plays the song [musicId] with the other songs of the device as its playlist, through
 * SimpleMusicPlayerViewModel and SimpleMusicService. Shows the song playing now, which next and
 * previous change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicPlayerScreen(musicId: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    // viewModel() scopes both view models to the nearest ViewModelStoreOwner, so they outlive this
    // composable and are shared with other callers under that owner.
    val viewModel: SimpleMusicPlayerViewModel = viewModel()
    val musicViewModel: MusicViewModel = viewModel()
    val songs by musicViewModel.musicList.collectAsState()
    val currentMusic by viewModel.currentMusic.collectAsState()
    val isPlaying by viewModel.isPlaying.collectAsState()
    val position by viewModel.currentPosition.collectAsState()
    val duration by viewModel.duration.collectAsState()
    val isServiceReady by viewModel.isServiceReady.collectAsState()
    val isShuffle by viewModel.isShuffleMode.collectAsState()
    val repeatMode by viewModel.repeatMode.collectAsState()
    val favorites by viewModel.favoriteMusicIds.collectAsState()
    // Kept as State rather than delegated, so deleteMusicButton can read the playlist's latest
    // value itself.
    val currentPlaylist = viewModel.currentPlaylist.collectAsState()
    val showDeleteDialog = remember { mutableStateOf(false) }
    // The slider's value while the finger drags it; null when it follows playback.
    val dragPosition = remember { mutableStateOf<Float?>(null) }

    // Loads the song list once each time this screen enters composition.
    LaunchedEffect(Unit) { musicViewModel.loadMusic() }
    // Stays null until the loaded list holds musicId. An id not in the list never matches, so the
    // screen shows nothing unless the player already has a song.
    val requested = songs.find { it.id == musicId }
    // Keyed on the found id, so it runs when the song first appears rather than on every list
    // emission. Checking the player's live value avoids restarting a song already current, for
    // example on returning to the screen for the same song.
    LaunchedEffect(requested?.id) {
        if (requested != null && viewModel.currentMusic.value?.id != requested.id) {
            playMusicAction(viewModel, requested)()
        }
    }
    // Once the service is bound and the songs are read, they become the playlist around the
    // song playing now, which keeps playing.
    LaunchedEffect(isServiceReady, songs.isNotEmpty()) {
        if (isServiceReady && songs.isNotEmpty()) {
            // The player's song wins over musicId, so after next or previous the playlist index
            // points at what plays now. indexOfFirst gives -1 when that song is not in the list.
            val playingId = viewModel.currentMusic.value?.id ?: musicId
            viewModel.setPlaylist(songs, songs.indexOfFirst { it.id == playingId }, playNow = false)
        }
    }

    val displayMusic = currentMusic ?: requested
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Now playing") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (displayMusic != null) {
                        // The favourite state comes from the player's favoriteMusicIds set, so the
                        // icon flips when that flow emits.
                        IconButton(onClick = { viewModel.toggleFavorite(displayMusic.id) }) {
                            val favorite = displayMusic.id in favorites
                            Icon(
                                if (favorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                contentDescription = if (favorite) "Unfavorite" else "Favorite"
                            )
                        }
                        IconButton(onClick = {
                            if (viewModel.setAsRingtone(displayMusic, context)) {
                                Toast.makeText(context, "Set as ringtone", Toast.LENGTH_SHORT).show()
                            } else {
                                // Without the grant, the system page where the user gives it.
                                Toast.makeText(context, "Allow modifying system settings to set a ringtone", Toast.LENGTH_SHORT).show()
                                // The "package:" URI opens the write-settings page for this app,
                                // and FLAG_ACTIVITY_NEW_TASK lets the call work from a context
                                // that is not an Activity.
                                context.startActivity(
                                    Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:${context.packageName}"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            }
                        }) {
                            Icon(Icons.Default.RingVolume, contentDescription = "Set as ringtone")
                        }
                        IconButton(onClick = { showDeleteDialog.value = true }) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete")
                        }
                    }
                }
            )
        }
    ) { padding ->
        if (displayMusic == null) return@Scaffold
        // Reached only when there is a song to show; while neither the player nor the list has
        // one, the body stays empty.
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(Icons.Default.MusicNote, contentDescription = null, modifier = Modifier.size(96.dp))
            Spacer(Modifier.height(16.dp))
            Text(displayMusic.title, style = MaterialTheme.typography.headlineSmall)
            Text(displayMusic.artist ?: "Unknown artist", style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(16.dp))
            // A negative duration is clamped to 0, which also disables the slider through the
            // enabled check.
            val total = duration.coerceAtLeast(0).toFloat()
            // The range's upper end is at least 1, so it never collapses to 0..0; with total 0 the
            // thumb sits at 0 in 0..1. While dragging, dragPosition replaces the playback
            // position. On release, seekTo gets that value truncated to whole milliseconds, and
            // clearing it hands the slider back to playback.
            Slider(
                value = (dragPosition.value ?: position.toFloat()).coerceIn(0f, total),
                onValueChange = { dragPosition.value = it },
                onValueChangeFinished = {
                    dragPosition.value?.let { viewModel.seekTo(it.toInt()) }
                    dragPosition.value = null
                },
                valueRange = 0f..total.coerceAtLeast(1f),
                enabled = duration > 0
            )
            // Both times use formatDuration. The left one follows playback, not the drag, so it
            // does not move while the thumb is held.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(formatDuration(position.toLong()))
                Text(formatDuration(duration.toLong()))
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Only the tint shows shuffle state; the icon is the same either way.
                IconButton(onClick = { viewModel.toggleShuffle() }) {
                    Icon(
                        Icons.Default.Shuffle,
                        contentDescription = if (isShuffle) "Shuffle on" else "Shuffle off",
                        tint = if (isShuffle) MaterialTheme.colorScheme.primary else LocalContentColor.current
                    )
                }
                IconButton(onClick = { viewModel.playPrevious() }) {
                    Icon(Icons.Default.SkipPrevious, contentDescription = "Previous")
                }
                IconButton(
                    onClick = {
                        // A song other than the player's (none yet) starts; otherwise play/pause.
                        if (currentMusic?.id == displayMusic.id && viewModel.isServiceReady.value) {
                            viewModel.playPause()
                        } else {
                            playMusicAction(viewModel, displayMusic)()
                        }
                    },
                    modifier = Modifier.size(64.dp)
                ) {
                    Icon(
                        if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                        contentDescription = if (isPlaying) "Pause" else "Play",
                        modifier = Modifier.size(48.dp)
                    )
                }
                IconButton(onClick = { viewModel.playNext() }) {
                    Icon(Icons.Default.SkipNext, contentDescription = "Next")
                }
                // The RepeatOne icon shows only for ONE. Any mode other than OFF gets the primary
                // tint. The description uses the lowercased enum name, so OFF reads "Repeat off".
                IconButton(onClick = { viewModel.toggleRepeat() }) {
                    Icon(
                        if (repeatMode == SimpleMusicService.RepeatMode.ONE) Icons.Default.RepeatOne else Icons.Default.Repeat,
                        contentDescription = "Repeat ${repeatMode.name.lowercase()}",
                        tint = if (repeatMode == SimpleMusicService.RepeatMode.OFF) LocalContentColor.current else MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
        // The dialog sits inside the body after the early return, so it can show only while a song
        // is displayed. Its confirm button comes from deleteMusicButton, which receives the
        // playlist State, onBack and the dialog flag.
        if (showDeleteDialog.value) {
            AlertDialog(
                onDismissRequest = { showDeleteDialog.value = false },
                title = { Text("Delete music") },
                text = { Text("Delete \"${displayMusic.title}\" from this device?") },
                confirmButton = deleteMusicButton(
                    viewModel, displayMusic, context, musicViewModel, currentPlaylist, onBack, showDeleteDialog
                ),
                dismissButton = {
                    TextButton(onClick = { showDeleteDialog.value = false }) { Text("Cancel") }
                }
            )
        }
    }
}
