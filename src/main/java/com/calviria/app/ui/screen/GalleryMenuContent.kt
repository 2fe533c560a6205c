/*
 * Builds the entries of the gallery's overflow dropdown: a selection-mode toggle, four sort
 * choices and a settings link. Each item's click handler calls the view model or the settings
 * callback, then sets the shared showMenu state to false, which closes the menu that the caller
 * renders from that same state. Handlers are wrapped in remember keyed on the view model or
 * callback, so the same lambda is reused across recompositions until that key changes.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.calviria.app.data.model.SortOption
import com.calviria.app.ui.viewmodel.GalleryViewModel

internal class GalleryMenuContent internal constructor(
    private val viewModel: GalleryViewModel,
    private val onSettingsClick: () -> Unit,
    private val showMenu: MutableState<Boolean>
) {
    /**
     * Declared as an extension on ColumnScope so it can be called inside DropdownMenu's content
     * lambda, which supplies that scope.
     */
    @Composable
    public operator fun ColumnScope.invoke() {
        DropdownMenuItem(
          { Text("Select") },
            remember(viewModel) { { viewModel.toggleSelectionMode(); showMenu.value = false } },
            leadingIcon = { Icon(Icons.Default.CheckCircle, contentDescription = null) },
        )
        HorizontalDivider()
        // Sort entries only hand a SortOption to setSortOption; the resulting order is decided
        // there.
        DropdownMenuItem(
          { Text("Newest first") },
            remember(viewModel) { { viewModel.setSortOption(SortOption.DATE_DESC); showMenu.value = false } },
        )
        DropdownMenuItem(
          { Text("Oldest first") },
            remember(viewModel) { { viewModel.setSortOption(SortOption.DATE_ASC); showMenu.value = false } },
        )
        DropdownMenuItem(
          { Text("Name") },
            remember(viewModel) { { viewModel.setSortOption(SortOption.NAME_ASC); showMenu.value = false } },
        )
        DropdownMenuItem(
          { Text("Size") },
            remember(viewModel) { { viewModel.setSortOption(SortOption.SIZE_DESC); showMenu.value = false } },
        )
        HorizontalDivider()
        // Keyed on onSettingsClick, so a new settings callback from the caller yields a new
        // handler.
        DropdownMenuItem(
          { Text("Settings") },
            remember(onSettingsClick) { { onSettingsClick(); showMenu.value = false } },
            leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) },
        )
    }

}
