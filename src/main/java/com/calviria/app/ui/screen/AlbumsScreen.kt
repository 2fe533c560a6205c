/*
 * Builds the Albums tab as one scrolling list in three sections. The first is a fixed set of nine
 * system entries. The device albums and the smart collections follow, both read from the view
 * model's flows and shown only when non-empty. Each system entry carries its own click callback
 * from the caller. Rows of the two album sections share AlbumRow and report a tap through
 * onAlbumClick with a string. SectionHeader and AlbumRow keep the styling of the sections alike.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Screenshot
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.calviria.app.R
import com.calviria.app.data.model.Photo
import com.calviria.app.ui.viewmodel.AlbumsViewModel

/**
 * The Albums tab: the system entries, the device albums (one per bucket) and the smart
 * collections. Device albums open by name, smart collections by title.
 */
@Composable
fun AlbumsScreen(
    viewModel: AlbumsViewModel,
    onFavoritesClick: () -> Unit,
    onScreenshotsClick: () -> Unit,
    onCameraClick: () -> Unit,
    onVideosClick: () -> Unit,
    onMusicClick: () -> Unit,
    onVaultClick: () -> Unit,
    onRecycleClick: () -> Unit,
    onDuplicatesClick: () -> Unit,
    onWallpapersClick: () -> Unit,
    onAlbumClick: (String) -> Unit
) {
    // Both flows are collected as state, so a new album list or smart list recomposes this screen
    // and rebuilds the sections of the lazy list.
    val albums by viewModel.albums.collectAsState()
    val smartAlbums by viewModel.smartAlbums.collectAsState()
    // Entries are listed in display order. Each pairs a title and subtitle resource with an icon,
    // its tint and the callback to run on a tap. The list is built anew on every recomposition of
    // this screen.
    val systemItems = listOf(
        AlbumItem(R.string.favorites, R.string.favorites_subtitle, Icons.Default.Favorite, Color(0xFFE91E63), onFavoritesClick),
        AlbumItem(R.string.screenshots, R.string.screenshots_subtitle, Icons.Default.Screenshot, Color(0xFF2196F3), onScreenshotsClick),
        AlbumItem(R.string.camera, R.string.camera_subtitle, Icons.Default.CameraAlt, Color(0xFF4CAF50), onCameraClick),
        AlbumItem(R.string.videos, R.string.videos_subtitle, Icons.Default.VideoLibrary, Color(0xFFFF9800), onVideosClick),
        AlbumItem(R.string.music, R.string.music_subtitle, Icons.Default.MusicNote, Color(0xFF9C27B0), onMusicClick),
        AlbumItem(R.string.secure_vault, R.string.secure_vault_subtitle, Icons.Default.Lock, Color(0xFF607D8B), onVaultClick),
        AlbumItem(R.string.recycle_bin, R.string.recycle_bin_subtitle, Icons.Default.Delete, Color(0xFFF44336), onRecycleClick),
        AlbumItem(R.string.duplicate_finder, R.string.duplicate_finder_subtitle, Icons.Default.ContentCopy, Color(0xFF009688), onDuplicatesClick),
        AlbumItem(R.string.auto_wallpaper, R.string.auto_wallpaper_subtitle, Icons.Default.Wallpaper, Color(0xFF3F51B5), onWallpapersClick)
    )

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item { SectionHeader(R.string.system_albums) }
        // Keyed by title resource id, which differs for each of the nine entries, so every row
        // keeps a stable identity.
        items(systemItems, key = { it.titleRes }) { entry ->
            ListItem(
                headlineContent = { Text(stringResource(entry.titleRes)) },
                supportingContent = { Text(stringResource(entry.subtitleRes)) },
                leadingContent = { Icon(entry.icon, contentDescription = null, tint = entry.iconColor) },
                modifier = Modifier.clickable(onClick = entry.onClick)
            )
        }
        // An empty device album list hides its header too, so no section heading appears without
        // rows.
        if (albums.isNotEmpty()) {
            item { SectionHeader(R.string.my_albums) }
            // Lazy list keys must be unique, so device album names must differ from one another.
            // The prefix sets these keys apart from the keys of the other sections.
            items(albums, key = { "album_" + it.name }) { album ->
                AlbumRow(album.name, album.count, album.cover) { onAlbumClick(album.name) }
            }
        }
        if (smartAlbums.isNotEmpty()) {
            item { SectionHeader(R.string.smart_collections) }
            // A smart collection opens through the same onAlbumClick as a device album, handing
            // over its title where an album hands over its name.
            items(smartAlbums, key = { it.id }) { smart ->
                AlbumRow(smart.title, smart.count, smart.coverPhoto) { onAlbumClick(smart.title) }
            }
        }
    }
}

/**
 * Bold, primary-coloured heading that opens each section, with 16 dp above and 8 dp below.
 */
@Composable
private fun SectionHeader(titleRes: Int) {
    Text(
        text = stringResource(titleRes),
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp),
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary
    )
}

/** One album or collection: its cover, name and photo count. */
@Composable
private fun AlbumRow(name: String, count: Int, cover: Photo?, onClick: () -> Unit) {
    // The count is passed as the format argument of the photos_count string, so the subtitle
    // wording comes from that resource.
    ListItem(
        headlineContent = { Text(name) },
        supportingContent = { Text(stringResource(R.string.photos_count, count)) },
        leadingContent = {
            if (cover != null) {
                // With no cover the leading slot stays empty. Otherwise the cover is drawn as a 56
                // dp square with 8 dp rounded corners.
                PhotoImage(photo = cover, modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)), maxSize = 256)
            }
        },
        modifier = Modifier.clickable(onClick = onClick)
    )
}
