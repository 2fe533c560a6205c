package com.calviria.app.ui.screen

import androidx.compose.runtime.State
import com.calviria.app.data.model.Photo
import com.calviria.app.ui.viewmodel.GalleryViewModel

/**
 * Handles a photo click: in selection mode toggles selection, otherwise passes the photo to onPhotoClick.
 */
internal class PhotoClickAction internal constructor(
    private val viewModel: GalleryViewModel,
    private val photo: Photo,
    private val onPhotoClick: (Photo) -> Unit,
    private val isSelectionModeState: State<Boolean>
): Function0<Unit> {
    public override operator fun invoke() {
        // isSelectionModeState is read at click time, not at construction, so a remembered instance
        // still follows mode changes.
        if (isSelectionModeState.value) {
          viewModel.togglePhotoSelection(photo.id)
        } else {
          onPhotoClick(photo)
        }
    }

}
