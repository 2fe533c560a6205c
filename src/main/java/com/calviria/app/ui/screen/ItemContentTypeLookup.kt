/*
 * Turns a list index into a content type by applying contentType to items[index]. An index outside
 * items throws.
 */
package com.calviria.app.ui.screen

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: Array<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
