/*
 * Renders the wallpaper changer settings screen from the settings flow of WallpaperViewModel and
 * the album list of AlbumsViewModel, both collected as Compose state. While settings is null, a
 * centered spinner fills the scaffold. Otherwise a list shows the enable switch and, when enabled,
 * rows for interval, source album and an immediate-change item. Tapping the interval or album row
 * sets a remembered flag that shows the matching AlertDialog, which is drawn after the Scaffold
 * and so outside the null check. The helper item classes receive the view model plus the raw
 * MutableState holders for settings and the dialog flags, not their current values.
 */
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

/**
 * The opt-in covers the experimental Material 3 APIs used on this screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WallpaperSettingsScreen(
    onBackClick: () -> Unit,
    viewModel: WallpaperViewModel = viewModel(),
    albumsViewModel: AlbumsViewModel = viewModel()
) {
    // The State holder is kept alongside the delegated value so it can be passed to the dialog
    // helpers, giving them the live holder instead of a value read at this composition.
    val settingsState = viewModel.settings.collectAsState()
    val settings by settingsState
    val albums by albumsViewModel.albums.collectAsState()
    // remember keeps each dialog flag across recompositions. The holder itself is kept because the
    // helpers receive it, while the delegated var serves local reads and writes.
    val intervalDialogState = remember { mutableStateOf(false) }
    var showIntervalDialog by intervalDialogState
    val albumDialogState = remember { mutableStateOf(false) }
    var showAlbumDialog by albumDialogState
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
            // This shows until the settings state holds a non-null value, and no rows render
            // before then.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // A delegated property cannot be smart-cast, so the null check above is restated with
            // !!. The local also gives every row in this pass the same settings snapshot.
            val currentSettings = settings!!
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {
                item {
                    // The switch's checked state comes only from currentSettings.isEnabled, so a
                    // toggle is forwarded to the view model and the switch redraws once the
                    // settings state holds the new value.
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

                // The interval, album and set-now rows appear only while the changer is enabled.
                // Turning the switch off hides them.
                if (currentSettings.isEnabled) {
                    item {
                        // The stored interval is shown in raw minutes, so 1440 reads "Current:
                        // 1440 minutes" rather than the dialog's label.
                        ListItem(
                            headlineContent = { Text("Change Interval") },
                            supportingContent = { Text("Current: ${currentSettings.intervalMinutes} minutes") },
                            modifier = Modifier.clickable { showIntervalDialog = true }
                        )
                    }

                    item {
                        ListItem(
                            headlineContent = { Text("Source Album") },
                            supportingContent = { Text(currentSettings.sourceAlbum) },
                            modifier = Modifier.clickable { showAlbumDialog = true }
                        )
                    }

                    // with makes the freshly built WallpaperNowItem the receiver, so invoke()
                    // calls its invoke. A new instance is built each time this item composes.
                    item { with(WallpaperNowItem(viewModel)) { invoke() } }

                }
            }
        }
    }

    // Interval dialog
    if (showIntervalDialog) {
        // The only button is labelled Cancel and just clears the flag, as does dismissing the
        // dialog.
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
                    // Choices are minutes as Long, paired with display labels, and the list order
                    // is the order shown. For example, 1 Week is 7 × 1440 = 10080.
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
                    // Each row gets the whole list plus its index, along with the dialog-flag and
                    // settings holders rather than their values.
                    items(intervals.size) { index ->
                        with(IntervalItem(intervals, viewModel, intervalDialogState, settingsState)) { invoke(index) }
                    }
                }
            }
        )
    }

    // Album selection dialog
    if (showAlbumDialog) {
        // Done only closes the dialog, while tapping a source row below both saves the choice and
        // closes the dialog.
        AlertDialog(
            onDismissRequest = { showAlbumDialog = false },
            title = { Text("Source Album") },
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
                    item { with(AllPhotosSourceItem(viewModel, settingsState, albumDialogState)) { invoke() } }
                    item { with(FavoritesSourceItem(viewModel, settingsState, albumDialogState)) { invoke() } }

                    // The worker finds these two by their bucket names; the device list skips them.
                    val buckets = listOf("Camera", "Screenshots")
                    // Camera and Screenshots always lead, and device albums follow in their given
                    // order with those two names removed. So albums Travel, Camera, Pets give
                    // Camera, Screenshots, Travel, Pets, and any other repeated names stay
                    // repeated.
                    val sources = buckets + albums.map { it.name }.filterNot { it in buckets }
                    // Selection is an exact string match against the saved sourceAlbum. Because
                    // this dialog sits outside the null check, settings is read with ?., and null
                    // settings leaves no row selected.
                    items(sources.size) { index ->
                        SourceItem(
                            label = sources[index],
                            selected = settings?.sourceAlbum == sources[index],
                            onClick = {
                                viewModel.setSourceAlbum(sources[index])
                                showAlbumDialog = false
                            }
                        )
                    }
                }
            }
        )
    }
}

/**
 * Draws one radio-style choice where the whole row takes the tap.
 */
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
        // With onClick null, the radio button has no click handling of its own, so taps reach only
        // the row's clickable and onClick runs once per tap.
        RadioButton(
            selected = selected,
            onClick = null
        )
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}
