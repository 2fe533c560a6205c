/*
 * Lists songs in a lazy column under a top bar whose title adds the count, or shows "No music"
 * when the list is empty. The file also holds the millisecond formatter that the player screen
 * uses for its times. Items are addressed by index, and their key and content type come from
 * lookup helpers given a property selector and the same list.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calviria.app.data.model.Music

/** The titled list of songs; a tap on a song hands it to [onMusicClick]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MusicScreen(
    title: String,
    songs: List<Music>,
    onMusicClick: (Music) -> Unit,
    onBackClick: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$title (${songs.size})") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        if (songs.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No music")
            }
        } else {
            // Keys come from song ids and content types from MIME types, both through lookups over
            // this songs list. Song ids must be unique, because a lazy list rejects duplicate
            // keys.
            LazyColumn(modifier = Modifier.padding(padding)) {
                items(
                    count = songs.size,
                    key = musicItemKeyLookup({ it.id }, songs),
                    contentType = musicItemTypeLookup({ it.mimeType }, songs)
                ) { index ->
                    val music = songs[index]
                    // The whole row is clickable. The supporting line joins the artist (or
                    // "Unknown artist") and the song's length.
                    ListItem(
                        headlineContent = { Text(music.title) },
                        supportingContent = {
                            Text("${music.artist ?: "Unknown artist"} · ${formatDuration(music.duration)}")
                        },
                        leadingContent = { Icon(Icons.Default.MusicNote, contentDescription = null) },
                        modifier = Modifier.clickable { onMusicClick(music) }
                    )
                }
            }
        }
    }
}

/** Milliseconds as m:ss, e.g. 185000 -> "3:05". */
internal fun formatDuration(millis: Long): String {
    // Integer division truncates: 185999 ms gives 185 s and "3:05". Minutes don't roll into hours,
    // so 3725000 ms gives "62:05". Negative input stays negative: -1500 ms gives -1 s, shown as
    // "0:-1".
    val seconds = millis / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
