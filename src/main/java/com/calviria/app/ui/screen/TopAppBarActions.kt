/*
 * Renders the gallery top bar's action buttons: a search toggle, a camera launcher and an overflow
 * menu. The overflow button and the DropdownMenu share showMenu. The button sets it true,
 * dismissal sets it false, and GalleryMenuContent receives the same state so its items close the
 * menu too. Menu entries come from a GalleryMenuContent built inside the menu's content lambda.
 */
package com.calviria.app.ui.screen

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.calviria.app.ui.viewmodel.GalleryViewModel

internal class TopAppBarActions internal constructor(
    private val viewModel: GalleryViewModel,
    private val context: Context,
    private val showMenu: MutableState<Boolean>,
    private val onSettingsClick: () -> Unit
) {
    /**
     * Declared on RowScope, so it must be invoked from a Row-scoped content lambda.
     */
    @Composable
    public operator fun RowScope.invoke() {
        IconButton(
            remember(viewModel) { { viewModel.toggleSearchMode() } },
            content = { Icon(Icons.Default.Search, contentDescription = "Search") },
        )
        // Starts the still-image camera intent from context; a toast says so when no app handles it.
        IconButton(
            remember(context) { { val intent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
              // startActivity throws ActivityNotFoundException when nothing resolves the intent;
              // catching it keeps the click from crashing the screen.
              try { context.startActivity(intent) } catch (e: ActivityNotFoundException) {
                  Toast.makeText(context, "No camera app found", Toast.LENGTH_SHORT).show() } } },
            content = { Icon(Icons.Default.Add, contentDescription = "Camera") },
        )
        // The Box wraps the button and menu so the DropdownMenu is positioned relative to the
        // overflow button.
        Box(
            Modifier,
            contentAlignment = Alignment.TopStart,
        ) {
            // Opening only flips showMenu; the DropdownMenu below reads that value when it
            // recomposes.
            IconButton(
                remember { { showMenu.value = true } },
                content = { Icon(Icons.Default.MoreVert, contentDescription = "More options") },
            )
            DropdownMenu(
                showMenu.value,
                onDismissRequest = remember { { showMenu.value = false } },
            ) { with(GalleryMenuContent(viewModel, onSettingsClick, showMenu)) { invoke() } }
        }
    }

}
