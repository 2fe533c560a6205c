/*
 * Builds a staggered-grid content block that adds one tile per photo. A tile click depends on
 * selection mode: in that mode it toggles the photo's selection, otherwise it opens the photo. A
 * long click always goes to editing. Whether a tile is highlighted is read from the selected id
 * set when the tile is composed, while the mode is read again at each click.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.calviria.app.data.model.Photo
import com.calviria.app.ui.viewmodel.GalleryViewModel

@Composable
internal fun galleryPhotoItemContent(viewModel: GalleryViewModel, onPhotoClick: (Photo) -> Unit, onEditClick: (Photo) -> Unit, isSelectionMode: State<Boolean>, selectedPhotos: State<Set<Long>>, items: List<Photo>): LazyStaggeredGridScope.() -> Unit = {
    items(items) { photo ->
        val isSelected = photo.id in selectedPhotos.value

        PhotoItem(
            photo = photo,
            onClick = {
                if (isSelectionMode.value) {
                    // The selection toggle goes through the view model, so the highlight updates
                    // only when the selected set state changes.
                    viewModel.togglePhotoSelection(photo.id)
                } else {
                    onPhotoClick(photo)
                }
            },
            onLongClick = { onEditClick(photo) },
            onSelectionClick = { viewModel.togglePhotoSelection(photo.id) },
            isSelected = isSelected,
            isSelectionMode = isSelectionMode.value
        )
    }
}
