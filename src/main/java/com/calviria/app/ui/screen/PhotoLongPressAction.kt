/*
 * On long press, turns selection mode on only if it is off, then toggles this photo's selection by
 * id, so an active mode stays on.
 */
package com.calviria.app.ui.screen

import androidx.compose.runtime.State

import com.calviria.app.data.model.Photo
import com.calviria.app.ui.viewmodel.GalleryViewModel

internal class PhotoLongPressAction(
    private val viewModel: GalleryViewModel,
    private val photo: Photo,
    private val isSelectionModeState: State<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!isSelectionModeState.value) {
            viewModel.toggleSelectionMode()
        }
        viewModel.togglePhotoSelection(photo.id)
    }
}
