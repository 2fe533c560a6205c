/*
 * Shows the result of a duplicate scan and deletes the photos the user ticks.
 * DuplicateFinderScreen observes the view model's scan flag, groups, savings and selection, and
 * picks one of three views: a spinner while scanning, a message when no group exists, or the list
 * of groups under a summary line. Deletion goes through the system: each request the view model
 * emits is launched as an intent sender, and after the dialog closes a new scan refreshes the
 * groups. DuplicateGroupItem draws one group as a card with tickable thumbnails and a delete
 * button, all wired to the caller's callbacks.
 */
package com.calviria.app.ui.screen

import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.calviria.app.R
import com.calviria.app.ui.viewmodel.DuplicateFinderViewModel
import com.calviria.app.util.DuplicateDetector

/**
 * Lists the duplicate groups of the last scan with the space they could free; a spinner while a
 * scan runs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DuplicateFinderScreen(onBack: () -> Unit, viewModel: DuplicateFinderViewModel) {
    val context = LocalContext.current
    val isScanning by viewModel.isScanning.collectAsState()
    val groups by viewModel.duplicateGroups.collectAsState()
    val savings by viewModel.potentialSavings.collectAsState()
    // Kept as a State holder and not read here, so this composable does not itself depend on the
    // selection, and a tick need not recompose the scaffold.
    val selectedPhotosState = viewModel.selectedPhotos.collectAsState()

    // The system's delete confirmation; whatever the answer, the groups are computed again.
    val deleteLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        // The launcher's result is not inspected; scan() is the only refresh after a deletion
        // request.
        viewModel.scan()
    }
    // Keyed on the view model, so the collector runs as long as the same view model is shown and
    // restarts if a different one is passed. Each emitted request opens one system dialog.
    LaunchedEffect(viewModel) {
        viewModel.permissionRequest.collect { deleteLauncher.launch(IntentSenderRequest.Builder(it).build()) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.duplicate_finder)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // Order matters here. While a scan runs the spinner wins, even if older groups are
            // still held, and the empty message shows only when no scan is running.
            when {
                isScanning -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Text("Scanning photos...", modifier = Modifier.padding(top = 16.dp))
                }
                groups.isEmpty() -> Text("No duplicates found", modifier = Modifier.align(Alignment.Center))
                else -> {
                    // Holds the groups, the view model and the selection holder. The lazy list
                    // below calls it once per index.
                    val itemContent = ItemContent(groups, viewModel, selectedPhotosState)
                    LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        item {
                            // Summary line: the number of groups, then the view model's savings
                            // figure in the platform's short size format.
                            Text(
                                "${groups.size} groups, ${Formatter.formatShortFileSize(context, savings)} can be saved",
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.padding(16.dp)
                            )
                        }
                        // One item per group. Each index resolves to its group for the key and the
                        // content type. Every group must hold at least one photo, since the key
                        // reads its first photo. Rows of the same similarity type share a content
                        // type, so the list can reuse their compositions for one another.
                        items(
                            count = groups.size,
                            // No photo is in two groups, so a group's first photo identifies it.
                            key = KeyAt({ (it as DuplicateDetector.DuplicateGroup).photos.first().id }, groups),
                            contentType = ContentTypeAt({ (it as DuplicateDetector.DuplicateGroup).similarityType }, groups)
                        ) { index ->
                            // Called on its own type: through the function interface the class has
                            // no matching invoke at run time.
                            itemContent(this, index)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One group: its kind, total size and space to save, the photos to tick, and a button deleting
 * the ticked ones.
 */
@Composable
fun DuplicateGroupItem(
    group: DuplicateDetector.DuplicateGroup,
    selectedPhotos: Set<String>,
    onToggleSelection: (String) -> Unit,
    onApplyAction: () -> Unit
) {
    val context = LocalContext.current
    // Counts only this group's photos found in the shared selection set, so ticks in other groups
    // don't enable this group's button. Ids are compared as strings, the form the set holds.
    val selectedCount = group.photos.count { it.id.toString() in selectedPhotos }
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        Column(Modifier.padding(12.dp)) {
            // The when covers every SimilarityType with no else branch, so a new type stops the
            // build until it gets a label here.
            Text(
                when (group.similarityType) {
                    DuplicateDetector.SimilarityType.EXACT_MATCH -> "Exact"
                    DuplicateDetector.SimilarityType.VISUAL_SIMILAR -> "Visually similar"
                    DuplicateDetector.SimilarityType.SIZE_SIMILAR -> "Similar size"
                },
                style = MaterialTheme.typography.titleSmall
            )
            // Space to save treats the first photo as the one kept. For example, three photos
            // totalling 9 MB with a 4 MB first photo give 5 MB.
            Text(
                "${group.photos.size} photos, ${Formatter.formatShortFileSize(context, group.totalSize)}; " +
                    "space to save: ${Formatter.formatShortFileSize(context, group.totalSize - group.photos.first().size)}",
                style = MaterialTheme.typography.bodySmall
            )
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 8.dp)) {
                // Keyed by photo id, so a thumbnail keeps its identity when the group's photo list
                // changes.
                items(group.photos, key = { it.id }) { photo ->
                    val id = photo.id.toString()
                    val isSelected = id in selectedPhotos
                    // The whole 96 dp column, thumbnail and name, is the tap target. A tap hands
                    // the id to the caller, which decides whether to add or remove it.
                    Column(Modifier.width(96.dp).clickable { onToggleSelection(id) }) {
                        Box {
                            PhotoImage(photo = photo, modifier = Modifier.size(96.dp), maxSize = 256)
                            // The tick icon sits over the thumbnail's top end corner. It is
                            // primary-tinted when ticked and white when not.
                            Icon(
                                if (isSelected) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                                contentDescription = if (isSelected) "Selected" else "Not selected",
                                tint = if (isSelected) MaterialTheme.colorScheme.primary else Color.White,
                                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
                            )
                        }
                        // Long names are cut to one line with an ellipsis.
                        Text(photo.name, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Disabled until at least one photo of this group is ticked. The label shows the
                // count, e.g. two ticks read "Delete selected (2)".
                Button(onClick = onApplyAction, enabled = selectedCount > 0) {
                    Text("Delete selected ($selectedCount)")
                }
            }
        }
    }
}
