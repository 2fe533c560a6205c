/*
 * Shows a caller-supplied list of photos in a three-column grid under a top bar whose title adds
 * the photo count, or a centred "No photos" text when the list is empty. Nothing is loaded or
 * filtered here. Photo taps and the back arrow go straight to the caller's callbacks.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calviria.app.data.model.Photo

/** A titled grid of the given photos (an album, favourites, screenshots, ...). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FilteredGalleryScreen(
    title: String,
    photos: List<Photo>,
    onPhotoClick: (Photo) -> Unit,
    onBackClick: () -> Unit
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$title (${photos.size})") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        if (photos.isEmpty()) {
            // The empty case fills the whole body so the message centres in it, and the Scaffold
            // padding keeps it clear of the top bar.
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No photos")
            }
        } else {
            // Three fixed columns, so cell width follows screen width rather than a target size.
            LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.padding(padding)) {
                // Keying by id lets each cell keep its state with its photo when the list changes.
                // Ids must be unique within the list, because lazy grids reject duplicate keys.
                items(photos, key = { it.id }) { photo ->
                    PhotoItem(photo = photo, onClick = { onPhotoClick(photo) })
                }
            }
        }
    }
}
