package com.calviria.app.ui.screen

import androidx.compose.runtime.State

import com.calviria.app.data.model.Photo
import com.calviria.app.ui.viewmodel.GalleryViewModel

/**
 * Reads selection mode through State at tap time, so a remembered instance still follows mode
 * changes.
 */
internal class PhotoClickAction(
    private val viewModel: GalleryViewModel,
    private val photo: Photo,
    private val onPhotoClick: (Photo) -> Unit,
    private val isSelectionModeState: State<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (isSelectionModeState.value) {
            viewModel.togglePhotoSelection(photo.id)
        } else {
            onPhotoClick(photo)
        }
    }
}
