package com.calviria.app.ui.screen

import com.calviria.app.data.model.Photo

class PhotoGridContentType(
    private val items: List<Photo>
) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(index: Int): Any? = items[index].let { null }
}
