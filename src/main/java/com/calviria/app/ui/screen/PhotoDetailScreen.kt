/*
 * Shows a full-screen pager of photos, plus the helpers around it: small icon and menu-text
 * composables, a share intent and an EXIF dialog. The screen keeps the shown photo's id in
 * saveable state. Whenever the list changes, it scrolls back to that id, so inserts or removals
 * before it don't change which photo is on screen. The top bar's photo is looked up by id in the
 * view model's full list, falling back to the pager's own copy. PhotoDetailTopBarActions builds
 * the actions from the callbacks and two flags, and the details flag shows ExifDialog.
 */
package com.calviria.app.ui.screen

import android.content.Context
import android.content.Intent
import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VideoSettings
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.res.stringResource
import com.calviria.app.R
import com.calviria.app.data.model.ExifData
import com.calviria.app.data.model.Photo
import com.calviria.app.data.repository.GalleryRepository
import com.calviria.app.ui.viewmodel.GalleryViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full-screen pager over [photos], opened at [initialIndex]. The top bar acts on the page shown;
 * its favourite state is read from the view model's current list, so a toggle shows at once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PhotoDetailScreen(
    photos: List<Photo>,
    initialIndex: Int,
    onBack: () -> Unit,
    onEdit: (Photo) -> Unit,
    onDelete: (Photo) -> Unit,
    onToggleHidden: (Photo) -> Unit,
    onToggleFavorite: (Photo) -> Unit,
    onPlayVideo: (Photo) -> Unit,
    onEditVideo: (Photo) -> Unit,
    galleryViewModel: GalleryViewModel
) {
    val context = LocalContext.current
    // initialIndex must lie within photos, since photos[initialIndex] below reads it directly; an
    // empty list can't be opened.
    val pagerState = rememberPagerState(initialPage = initialIndex) { photos.size }
    // The page follows its photo by id when the list changes before it (an editor save adds one,
    // a delete removes one), also when the list changed while the screen was away
    var shownId by rememberSaveable { mutableLongStateOf(photos[initialIndex].id) }
    // Restarts for each new list. It first jumps to the saved id's new index, and skips the jump
    // if that photo is gone. Then it records the id of each page the pager settles on. The jump
    // comes before the collect so the stale page doesn't overwrite shownId first. For example, a
    // photo at index 4 moves to 5 after an insert at 0, and the pager scrolls to 5.
    LaunchedEffect(photos) {
        photos.indexOfFirst { it.id == shownId }.takeIf { it != -1 }?.let { pagerState.scrollToPage(it) }
        // coerceIn covers a page left past the end after the list shrank: page 5 in a five-photo
        // list maps to index 4.
        snapshotFlow { pagerState.currentPage }.collect { shownId = photos[it.coerceIn(0, photos.lastIndex)].id }
    }
    val allPhotos by galleryViewModel.photos.collectAsState()
    val pagePhoto = photos[pagerState.currentPage.coerceIn(0, photos.lastIndex)]
    // The view model's copy carries the latest state, such as a favourite toggled here. A photo
    // missing from that list falls back to the pager's copy.
    val currentPhoto = allPhotos.firstOrNull { it.id == pagePhoto.id } ?: pagePhoto
    // Plain remember, not rememberSaveable, so an open dialog or menu is closed again after the
    // activity is recreated.
    val showExifData = remember { mutableStateOf(false) }
    val showMoreMenu = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(currentPhoto.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    with(
                        PhotoDetailTopBarActions(
                            onToggleFavorite, context, currentPhoto, onEdit, onEditVideo,
                            showExifData, showMoreMenu, onToggleHidden, onDelete
                        )
                    ) { invoke() }
                }
            )
        }
    ) { padding ->
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize().padding(padding),
            // The page count can see a grown list (after an editor save) a frame before the keys do
            key = { photos.getOrNull(it)?.id ?: -1L - it },
            pageContent = PhotoPageContent(photos, onPlayVideo)
        )
    }

    // Shows details for the same currentPhoto as the top bar, and dismissing clears the flag.
    if (showExifData.value) {
        ExifDialog(currentPhoto, onDismiss = { showExifData.value = false })
    }
}

/** Filled red heart for a favourite, an outline otherwise. */
@Composable
fun FavoriteIcon(photo: Photo) {
    if (photo.isFavorite) {
        Icon(Icons.Default.Favorite, contentDescription = "Unfavorite", tint = Color.Red)
    } else {
        Icon(Icons.Default.FavoriteBorder, contentDescription = "Favorite")
    }
}

@Composable
fun ShareIcon() = Icon(Icons.Default.Share, contentDescription = "Share")

@Composable
fun ExifIcon() = Icon(Icons.Default.Info, contentDescription = "Details")

@Composable
fun EditIcon() = Icon(Icons.Default.Edit, contentDescription = "Edit")

@Composable
fun VideoEditIcon() = Icon(Icons.Default.VideoSettings, contentDescription = "Edit video")

@Composable
fun MoreIcon() = Icon(Icons.Default.MoreVert, contentDescription = "More")

/** "Unhide" for a photo in the vault, "Hide" otherwise. */
@Composable
fun HideMenuItemText(photo: Photo) = Text(if (photo.isHidden) "Unhide" else "Hide")

@Composable
fun HideMenuItemIcon(photo: Photo) =
    Icon(if (photo.isHidden) Icons.Default.LockOpen else Icons.Default.Lock, contentDescription = null)

@Composable
fun WallpaperMenuItemText() = Text("Set as wallpaper")

@Composable
fun WallpaperMenuItemIcon() = Icon(Icons.Default.Wallpaper, contentDescription = null)

@Composable
fun DeleteMenuItemText() = Text("Delete")

@Composable
fun DeleteMenuItemIcon() = Icon(Icons.Default.Delete, contentDescription = null)

/** Opens the system share sheet with the photo's content URI, readable by the chosen app. */
fun sharePhoto(context: Context, photo: Photo) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = photo.mimeType
        putExtra(Intent.EXTRA_STREAM, photo.uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser makes the user pick an app each time rather than using a remembered default.
    context.startActivity(Intent.createChooser(intent, "Share via"))
}

/**
 * The file's details and the EXIF tags read from it (off the main thread); tags the file lacks
 * are left out.
 */
@Composable
private fun ExifDialog(photo: Photo, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Starts as null and is keyed on the URI, so it reloads for a different photo. Until the read
    // finishes, every EXIF row is null and left out. Each load builds a new GalleryRepository from
    // the composition's context.
    val exif by produceState<ExifData?>(null, photo.uri) {
        value = withContext(Dispatchers.IO) { GalleryRepository(context).getExifData(photo.uri) }
    }
    // Label and value pairs in display order. The date row is dateTaken's plain toString, not a
    // formatted date.
    val rows = listOf(
        "Name" to photo.name,
        "Size" to Formatter.formatShortFileSize(context, photo.size),
        "Resolution" to "${photo.width} x ${photo.height}",
        "Date" to photo.dateTaken.toString(),
        "Camera make" to exif?.cameraMake,
        "Camera model" to exif?.cameraModel,
        "ISO" to exif?.iso,
        "Exposure" to exif?.shutterSpeed,
        "Focal length" to exif?.focalLength,
        "Aperture" to exif?.aperture,
        "Flash" to exif?.flash,
        "White balance" to exif?.whiteBalance
    )
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) } },
        title = { Text("Details") },
        text = {
            Column {
                // Rows with null values are skipped, so an unread or missing tag leaves no blank
                // line.
                rows.forEach { (label, value) -> if (value != null) Text("$label: $value") }
            }
        }
    )
}
