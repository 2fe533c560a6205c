/*
 * Renders the "Favorites" choice in the album source picker. It shows as selected when the stored
 * source album is "Favorites", and a click saves that value through the view model and hides the
 * picker dialog.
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
 * A LazyItemScope composable that renders the "Favorites" source selection item.
 */
internal class FavoritesSourceItem(
    private val viewModel: WallpaperViewModel,
    private val settings: State<WallpaperSettings?>,
    private val showAlbumDialog: MutableState<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        val isSelected = settings.value?.sourceAlbum == "Favorites"
        // Remembered per view model, so SourceItem gets the same click lambda on each
        // recomposition instead of a new one.
        val onClick = remember(viewModel) {
            {
                viewModel.setSourceAlbum("Favorites")
                showAlbumDialog.value = false
            }
        }
        SourceItem("Favorites", isSelected, onClick)
    }
}
