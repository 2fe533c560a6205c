package com.calviria.app.ui.screen

import com.calviria.app.data.model.Photo

/**
 * Passes the photo to the edit callback.
 */
internal class EditClickAction internal constructor(
    private val onEditClick: (Photo) -> Unit,
    private val photo: Photo
): Function0<Unit> {
    /**
     * Binds the photo so the edit callback fits Function0 with no arguments.
     */
    public override operator fun invoke() {
        onEditClick(photo)
    }

}
