/*
 * Maps an index to the key that key returns for items[index]. An index out of range throws.
 */
package com.calviria.app.ui.screen

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: Array<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
