/*
 * Maps a list index to the key of that index's photo.
 */
package com.calviria.app.ui.screen

import com.calviria.app.data.model.Photo

class PhotoListKey(
    private val key: (Photo) -> Any,
    private val items: List<Photo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
