/*
 * Turns an index into a key by passing items[index] to key; out-of-range indexes throw.
 */
package com.calviria.app.ui.screen

import com.calviria.app.util.DuplicateDetector

internal class KeyAt(
    private val key: (Any?) -> Any,
    private val items: List<DuplicateDetector.DuplicateGroup>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
