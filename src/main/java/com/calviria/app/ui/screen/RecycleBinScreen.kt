package com.calviria.app.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calviria.app.R
import com.calviria.app.data.model.Photo
import java.text.DateFormat

/**
 * The deleted photos, newest deletion first as given, each with Restore and Delete permanently;
 * "Empty bin" deletes them all after a confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecycleBinScreen(
    deletedPhotos: List<Photo>,
    onPhotoClick: (Photo) -> Unit,
    onRestore: (Photo) -> Unit,
    onPermanentDelete: (Photo) -> Unit,
    onEmptyBin: () -> Unit,
    onBack: () -> Unit
) {
    var confirmEmpty by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("${stringResource(R.string.recycle_bin)} (${deletedPhotos.size})") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (deletedPhotos.isNotEmpty()) {
                        TextButton(onClick = { confirmEmpty = true }) { Text("Empty bin") }
                    }
                }
            )
        }
    ) { padding ->
        if (deletedPhotos.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("The recycle bin is empty")
            }
        } else {
            LazyColumn(modifier = Modifier.padding(padding)) {
                items(deletedPhotos, key = { it.id }) { photo ->
                    ListItem(
                        modifier = Modifier.clickable { onPhotoClick(photo) },
                        leadingContent = { PhotoImage(photo = photo, modifier = Modifier.size(56.dp), maxSize = 128) },
                        headlineContent = { Text(photo.name) },
                        supportingContent = {
                            photo.deletedDate?.let { Text("Deleted " + DateFormat.getDateTimeInstance().format(it)) }
                        },
                        trailingContent = {
                            Row {
                                IconButton(onClick = { onRestore(photo) }) {
                                    Icon(Icons.Default.Restore, contentDescription = "Restore ${photo.name}")
                                }
                                IconButton(onClick = { onPermanentDelete(photo) }) {
                                    Icon(Icons.Default.DeleteForever, contentDescription = "Delete ${photo.name} permanently")
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    if (confirmEmpty) {
        AlertDialog(
            onDismissRequest = { confirmEmpty = false },
            title = { Text("Empty bin") },
            text = { Text("Delete all ${deletedPhotos.size} photos in the bin permanently?") },
            confirmButton = {
                TextButton(onClick = { confirmEmpty = false; onEmptyBin() }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmEmpty = false }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}
