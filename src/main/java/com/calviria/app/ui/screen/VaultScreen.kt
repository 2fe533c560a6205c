package com.calviria.app.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.calviria.app.R
import com.calviria.app.data.model.Photo
import com.calviria.app.data.repository.UserPreferencesRepository
import kotlinx.coroutines.flow.map

/**
 * The hidden photos behind the vault PIN. With no PIN stored it asks to create one, otherwise it
 * asks for the PIN; leaving the dialog leaves the screen. Unlocked, the menu changes the PIN.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VaultScreen(
    photos: List<Photo>,
    onPhotoClick: (Photo) -> Unit,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    // Null until the stored PIN has been read; "" when none is set.
    val storedPin by remember(context) {
        UserPreferencesRepository(context).vaultPin.map { it.orEmpty() }
    }.collectAsState(initial = null)
    // Saved with the back stack entry, so coming back from a photo's detail stays unlocked.
    var unlocked by rememberSaveable { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    var showChangePin by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.secure_vault_title)) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    if (unlocked) {
                        Box {
                            IconButton(onClick = { showMenu = true }) {
                                Icon(Icons.Default.MoreVert, contentDescription = "More")
                            }
                            DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                                DropdownMenuItem(
                                    text = { Text("Change PIN") },
                                    onClick = { showMenu = false; showChangePin = true }
                                )
                            }
                        }
                    }
                }
            )
        }
    ) { padding ->
        if (!unlocked || photos.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(if (unlocked) "No hidden photos" else "Vault locked")
            }
        } else {
            LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.padding(padding)) {
                items(photos, key = { it.id }) { photo ->
                    PhotoItem(photo = photo, onClick = { onPhotoClick(photo) })
                }
            }
        }
    }

    val pin = storedPin
    if (!unlocked && pin != null) {
        PinDialog(
            mode = if (pin.isEmpty()) PinDialogMode.CREATE else PinDialogMode.AUTH,
            onDismiss = onBackClick,
            onSuccess = { unlocked = true }
        )
    }
    if (showChangePin) {
        PinDialog(
            mode = PinDialogMode.CHANGE,
            onDismiss = { showChangePin = false },
            onSuccess = { showChangePin = false }
        )
    }
}
