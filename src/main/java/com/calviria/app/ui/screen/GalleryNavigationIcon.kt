/*
 * Supplies the top bar's navigation icon as a composable function object that draws at most one
 * button. Selection mode is checked first, so when both states are true only the close button
 * appears, and its click clears the multiple selection.
 */
package com.calviria.app.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.calviria.app.ui.viewmodel.GalleryViewModel

internal class GalleryNavigationIcon(
    private val viewModel: GalleryViewModel,
    private val isSelectionMode: State<Boolean>,
    private val isSearchActive: State<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (readIsSelectionMode(isSelectionMode)) {
                IconButton(onClick = { viewModel.clearMultipleSelection() }) {
                    Icon(Icons.Default.Close, "Cancel selection")
                }
        } else if (readIsSearchActive(isSearchActive)) {
                // Reached only outside selection mode; when both states are false, no icon is
                // drawn at all.
                IconButton(onClick = { viewModel.clearSearch() }) {
                    Icon(Icons.Default.ArrowBack, "Back")
                }
        }
    }
}
