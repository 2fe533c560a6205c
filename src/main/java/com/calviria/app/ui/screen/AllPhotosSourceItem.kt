/*
 * Renders the "All Photos" choice in the album source picker. It shows as selected when the stored
 * source album is "All", and on click it saves that album through the view model and then closes
 * the picker dialog.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.calviria.app.data.preferences.WallpaperSettings
import com.calviria.app.ui.viewmodel.WallpaperViewModel

/**
 * A LazyItemScope composable that renders the "All Photos" source selection item.
 */
internal class AllPhotosSourceItem(
    private val viewModel: WallpaperViewModel,
    private val settings: State<WallpaperSettings?>,
    private val showAlbumDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Before the settings load they are null, so this comparison is false and the item shows
        // as unselected.
        val isSelected = settings.value?.sourceAlbum == "All"
        val onClick = remember(viewModel) {
            {
                viewModel.setSourceAlbum("All")
                showAlbumDialog.value = false
            }
        }
        SourceItem("All Photos", isSelected, onClick)
    }
}
