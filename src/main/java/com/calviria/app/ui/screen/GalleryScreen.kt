/*
 * Builds the main gallery from GalleryViewModel flows: date groups, search results, loading, the
 * selection and search flags, the search text and the selected ids. The top bar switches its
 * title, navigation icon and actions on those flags. The body shows one of three things: an empty
 * or loading box, a flat grid of search results, or date groups each headed by a full-width title.
 * A vault-setup flow from the view model drives a remembered flag that shows the PIN-create
 * dialog.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.calviria.app.R
import com.calviria.app.data.model.Photo
import com.calviria.app.ui.viewmodel.GalleryViewModel

/** Reads the selection-mode flag inside the composition that shows it, so that reader follows it. */
internal fun readIsSelectionMode(isSelectionMode: State<Boolean>): Boolean = isSelectionMode.value

/** Reads the search-mode flag inside the composition that shows it. */
internal fun readIsSearchActive(isSearchActive: State<Boolean>): Boolean = isSearchActive.value

/** Reads the current search text inside the composition that shows it. */
internal fun readSearchQuery(searchQuery: State<String>): String = searchQuery.value

/** Reads the ids of the selected photos inside the composition that shows them. */
internal fun readSelectedPhotos(selectedPhotos: State<Set<Long>>): Set<Long> = selectedPhotos.value

/** Opens (true) or closes (false) the vault setup dialog. */
internal fun setShowVaultSetupDialog(showVaultSetupDialog: MutableState<Boolean>, show: Boolean) {
    showVaultSetupDialog.value = show
}

/**
 * The main photo grid: the visible photos grouped by date under their titles, or the flat list of
 * matches while a search query is entered. The top bar holds search, camera and the menu, or the
 * share/hide/delete actions in selection mode. A hide without a vault PIN opens the PIN-create
 * dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GalleryScreen(
    viewModel: GalleryViewModel,
    onPhotoClick: (Photo) -> Unit,
    onEditClick: (Photo) -> Unit,
    onSettingsClick: () -> Unit
) {
    val context = LocalContext.current
    val photoGroups by viewModel.photoGroups.collectAsState()
    val searchResults by viewModel.searchResults.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // These four stay as State objects rather than delegated values, so the read helpers and child
    // builders read them where they are used instead of here.
    val isSelectionMode = viewModel.isSelectionMode.collectAsState()
    val isSearchActive = viewModel.isSearchActive.collectAsState()
    val searchQuery = viewModel.searchQuery.collectAsState()
    val selectedPhotos = viewModel.selectedPhotos.collectAsState()
    // Open state of the overflow menu, handed to TopAppBarActions.
    val showMenu = remember { mutableStateOf(false) }
    val showVaultSetupDialog = remember { mutableStateOf(false) }

    // Keyed on the view model, so collection restarts only when a different view model is passed
    // in. The collector receives the dialog flag itself, not a callback.
    LaunchedEffect(viewModel) {
        viewModel.vaultSetupRequired.collect(GalleryVaultSetupCollector(showVaultSetupDialog))
    }

    Scaffold(
        topBar = {
            val inMode = readIsSelectionMode(isSelectionMode) || readIsSearchActive(isSearchActive)
            TopAppBar(
                title = {
                    if (inMode) {
                        // GallerySearchOrCountTitle returns a composable lambda, which the
                        // trailing () calls at once inside the title slot.
                        GallerySearchOrCountTitle(viewModel, isSearchActive, searchQuery, selectedPhotos)()
                    } else {
                        Text(stringResource(R.string.app_name))
                    }
                },
                navigationIcon = { GalleryNavigationIcon(viewModel, isSelectionMode, isSearchActive)() },
                actions = {
                    if (readIsSelectionMode(isSelectionMode)) {
                        // Selection actions win, so while only searching the normal actions below
                        // still show.
                        GalleryTopBarActions(viewModel, context, isSelectionMode)(this)
                    } else {
                        // The normal actions get showMenu for their overflow menu and
                        // onSettingsClick for settings.
                        with(TopAppBarActions(viewModel, context, showMenu, onSettingsClick)) { invoke() }
                    }
                }
            )
        }
    ) { padding ->
        val searching = readSearchQuery(searchQuery).isNotEmpty()
        // The box shows only when both lists are empty. With groups present but no matches, a
        // search takes the next branch and shows an empty grid.
        if (photoGroups.isEmpty() && searchResults.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // Loading wins over the empty text. For example, a first load with no groups yet
                // shows the spinner.
                if (isLoading) CircularProgressIndicator() else Text(if (searching) "No matches" else "No photos")
            }
        } else if (searching) {
            // Search results form a flat staggered grid with no group titles. Its content lambda
            // comes ready-made from galleryPhotoItemContent.
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(3),
                modifier = Modifier.fillMaxSize().padding(padding),
                content = galleryPhotoItemContent(viewModel, onPhotoClick, onEditClick, isSelectionMode, selectedPhotos, searchResults)
            )
        } else {
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(3),
                modifier = Modifier.fillMaxSize().padding(padding)
            ) {
                // Each group adds a full-line title, then its photos one lane each. Group titles
                // must differ, since each becomes a "group:" key. Photo ids must be unique across
                // all groups, since every item shares one grid's key space.
                photoGroups.forEach { group ->
                    item(key = "group:${group.title}", span = StaggeredGridItemSpan.FullLine) {
                        GroupTitleItem(group)(this)
                    }
                    // Items are added by count and index. The key, content-type and span helpers
                    // all read from the same group.photos list.
                    items(
                        count = group.photos.size,
                        key = PhotoGridKey({ it.id }, group.photos),
                        contentType = PhotoGridContentType(group.photos),
                        span = PhotoGridSpan({ StaggeredGridItemSpan.SingleLane }, group.photos),
                        itemContent = { index ->
                            PhotoGridItem(group.photos, isSelectionMode, viewModel, onPhotoClick, onEditClick, selectedPhotos)(this, index)
                        }
                    )
                }
            }
        }
    }

    // Dismissing and succeeding both only clear the flag; nothing else happens here after a PIN is
    // created.
    if (showVaultSetupDialog.value) {
        PinDialog(
            mode = PinDialogMode.CREATE,
            onDismiss = { setShowVaultSetupDialog(showVaultSetupDialog, false) },
            onSuccess = { setShowVaultSetupDialog(showVaultSetupDialog, false) }
        )
    }
}
