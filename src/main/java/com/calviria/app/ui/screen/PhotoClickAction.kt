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
    private val selectionMode: State<Boolean>
): Function0<Unit> {
    public override operator fun invoke() {
        // selectionMode is read at click time, not at construction, so the same action follows the
        // current mode.
        if (selectionMode.value) {
          viewModel.togglePhotoSelection(photo.id)
        } else {
          onPhotoClick(photo)
        }
    }

}
