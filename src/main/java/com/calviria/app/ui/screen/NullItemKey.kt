/*
 * A key function that ignores its item and always returns null, the only value of Void?.
 */
package com.calviria.app.ui.screen

private object NullItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
