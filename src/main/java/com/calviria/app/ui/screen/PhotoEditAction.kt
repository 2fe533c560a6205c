/*
 * Binds one photo to the edit callback as a no-argument action.
 */
package com.calviria.app.ui.screen

import com.calviria.app.data.model.Photo

internal class PhotoEditAction(
    private val onEditClick: (Photo) -> Unit,
    private val photo: Photo
) : () -> Unit {
    override fun invoke() {
        onEditClick(photo)
    }
}
