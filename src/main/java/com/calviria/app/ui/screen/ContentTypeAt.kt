/*
 * Turns an index into a content type by passing items[index] to contentType.
 */
package com.calviria.app.ui.screen

import com.calviria.app.util.DuplicateDetector

internal class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<DuplicateDetector.DuplicateGroup>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
