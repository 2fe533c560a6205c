package com.calviria.app.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calviria.app.ui.viewmodel.AlbumsViewModel
import com.calviria.app.ui.viewmodel.WallpaperViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WallpaperSettingsScreen(
    onBackClick: () -> Unit,
    viewModel: WallpaperViewModel = viewModel(),
    albumsViewModel: AlbumsViewModel = viewModel()
) {
    val settings by viewModel.settings.collectAsState()
    val albums by albumsViewModel.albums.collectAsState()
    // These flags use remember, not rememberSaveable, so an open dialog closes on a configuration
    // change.
    var showIntervalDialog by remember { mutableStateOf(false) }
    var showAlbumDialog by remember { mutableStateOf(false) }
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Wallpaper Changer") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        if (settings == null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // The null branch above makes this non-null. The copy into a local is needed because a
            // delegated state property cannot be smart-cast.
            val currentSettings = settings!!
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                item {
                    ListItem(
                        headlineContent = { Text("Enable Wallpaper Changer") },
                        supportingContent = { Text("Automatically set wallpaper from your albums") },
                        trailingContent = {
                            Switch(
                                checked = currentSettings.isEnabled,
                                onCheckedChange = { viewModel.setEnabled(it) }
                            )
                        }
                    )
                }

                // The interval, album and sync rows appear only while the changer is enabled.
                // Turning the switch off hides them.
                if (currentSettings.isEnabled) {
                    item {
                        ListItem(
                            headlineContent = { Text("Change Interval") },
                            supportingContent = { Text("Current: ${currentSettings.intervalMinutes} minutes") },
                            modifier = Modifier.clickable { showIntervalDialog = true }
                        )
                    }

                    item {
                        ListItem(
                            headlineContent = { Text("Albums") },
                            supportingContent = { Text(currentSettings.albumIds.ifEmpty { "Select albums..." }) },
                            modifier = Modifier.clickable { showAlbumDialog = true }
                        )
                    }

                    item {
                        ListItem(
                            headlineContent = { Text("Sync Albums Now") },
                            supportingContent = { Text("Download new photos from Mastodon to local storage") },
                            modifier = Modifier.clickable { viewModel.syncAlbumsNow() }
                        )
                    }

                }
            }
        }
    }

    // Interval dialog
    if (showIntervalDialog) {
        // The only button just closes the dialog. Picking a row both saves the interval and closes
        // the dialog.
        AlertDialog(
            onDismissRequest = { showIntervalDialog = false },
            title = { Text("Change Interval") },
            confirmButton = {
                TextButton(onClick = { showIntervalDialog = false }) {
                    Text("Cancel")
                }
            },
            text = {
                LazyColumn(
                    modifier = Modifier.heightIn(max = 400.dp)
                ) {
                    // Values are minutes. For example, 1440 is 24 × 60 and 10080 is 7 × 1440.
                    // Labels must be kept in step with the numbers by hand.
                    val intervals = listOf(
                        5L to "5 Minutes",
                        10L to "10 Minutes",
                        15L to "15 Minutes",
                        30L to "30 Minutes",
                        60L to "1 Hour",
                        120L to "2 Hours",
                        180L to "3 Hours",
                        360L to "6 Hours",
                        720L to "12 Hours",
                        1440L to "24 Hours (1 Day)",
                        2880L to "2 Days",
                        4320L to "3 Days",
                        10080L to "1 Week"
                    )
                    items(intervals.size) { index ->
                        val (minutes, label) = intervals[index]
                        // SourceItem is reused here for the interval choices, so each interval
                        // shows as a radio row.
                        SourceItem(
                            label = label,
                            selected = settings?.intervalMinutes == minutes,
                            onClick = {
                                viewModel.setInterval(minutes)
                                showIntervalDialog = false
                            }
                        )
                    }
                }
            }
        )
    }

    // Album selection dialog
    if (showAlbumDialog) {
        AlertDialog(
            onDismissRequest = { showAlbumDialog = false },
            title = { Text("Select Albums") },
            confirmButton = {
                TextButton(onClick = { showAlbumDialog = false }) {
                    Text("Done")
                }
            },
            text = {
                LazyColumn(
                    modifier = Modifier.heightIn(max = 300.dp)
                ) {
                    // Built-in sources
                    item {
                        SourceItem(
                            label = "All Photos",
                            selected = settings?.albumIds?.contains("all") == true,
                            onClick = {
                                viewModel.toggleAlbum("all")
                                showAlbumDialog = false
                            }
                        )
                    }

                    item {
                        SourceItem(
                            label = "★ Favourites",
                            selected = settings?.albumIds?.contains("favourites") == true,
                            onClick = {
                                viewModel.toggleAlbum("favourites")
                                showAlbumDialog = false
                            }
                        )
                    }

                    item {
                        SourceItem(
                            label = "Recent",
                            selected = settings?.albumIds?.contains("recent") == true,
                            onClick = {
                                viewModel.toggleAlbum("recent")
                                showAlbumDialog = false
                            }
                        )
                    }

                    item {
                        SourceItem(
                            label = "Camera",
                            selected = settings?.albumIds?.contains("camera") == true,
                            onClick = {
                                viewModel.toggleAlbum("camera")
                                showAlbumDialog = false
                            }
                        )
                    }

                    item {
                        SourceItem(
                            label = "Screenshots",
                            selected = settings?.albumIds?.contains("screenshots") == true,
                            onClick = {
                                viewModel.toggleAlbum("screenshots")
                                showAlbumDialog = false
                            }
                        )
                    }

                    // One entry per album
                    items(albums.size) { index ->
                        val album = albums[index]
                        SourceItem(
                            label = album.title,
                            selected = settings?.albumIds?.contains(album.id) == true,
                            onClick = {
                                viewModel.toggleAlbum(album.id)
                                showAlbumDialog = false
                            }
                        )
                    }
                }
            }
        )
    }
}

@Composable
fun SourceItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick is null so the Row's clickable handles the tap. The whole row is the target and
        // a click is never handled twice.
        RadioButton(
            selected = selected,
            onClick = null
        )
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}
