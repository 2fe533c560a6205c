/*
 * Maps a list index to the span of that index's photo; an out-of-range index throws.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

import com.calviria.app.data.model.Photo

class PhotoListSpan(
    private val span: (Photo) -> StaggeredGridItemSpan,
    private val items: List<Photo>
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
