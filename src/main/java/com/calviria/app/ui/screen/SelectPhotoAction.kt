package com.calviria.app.ui.screen

import androidx.compose.runtime.State
import com.calviria.app.data.model.Photo
import com.calviria.app.ui.viewmodel.GalleryViewModel

/**
 * Enters selection mode (if not already in it) and toggles the selection of this photo.
 */
internal class SelectPhotoAction internal constructor(
    private val viewModel: GalleryViewModel,
    private val photo: Photo,
    private val selectionMode: State<Boolean>
): Function0<Unit> {
    public override operator fun invoke() {
        // The mode is toggled only when it is off, so an active selection mode stays on and only
        // this photo's selection flips.
        if (!selectionMode.value) {
          viewModel.toggleSelectionMode()
        }
        viewModel.togglePhotoSelection(photo.id)
    }

}
