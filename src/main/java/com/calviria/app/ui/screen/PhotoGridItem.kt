/*
 * Renders the photo at a grid index as a PhotoItem, with click, edit and long-press actions built
 * from the view model and callbacks. Selection state comes in as State holders, so actions can
 * read the current value when they run.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.calviria.app.data.model.Photo
import com.calviria.app.ui.viewmodel.GalleryViewModel

class PhotoGridItem(
    private val items: List<Photo>,
    private val isSelectionModeState: State<Boolean>,
    private val viewModel: GalleryViewModel,
    private val onPhotoClick: (Photo) -> Unit,
    private val onEditClick: (Photo) -> Unit,
    private val selectedPhotosState: State<Set<Long>>
) {
    @Composable
    operator fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int
    ) {
        val photo = items[index]
        PhotoItem(
            photo = photo,
            onClick = remember(isSelectionModeState, viewModel, photo, onPhotoClick) {
                PhotoClickAction(
                    viewModel = viewModel,
                    photo = photo,
                    onPhotoClick = onPhotoClick,
                    isSelectionModeState = isSelectionModeState
                )
            },
            onEditClick = remember(onEditClick, photo) {
                PhotoEditAction(
                    onEditClick = onEditClick,
                    photo = photo
                )
            },
            onLongClick = remember(isSelectionModeState, viewModel, photo) {
                PhotoLongPressAction(
                    viewModel = viewModel,
                    photo = photo,
                    isSelectionModeState = isSelectionModeState
                )
            },
            isSelected = selectedPhotosState.value.contains(photo.id),
            isSelectionMode = isSelectionModeState.value
        )
    }
}
