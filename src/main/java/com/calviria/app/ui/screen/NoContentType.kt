/*
 * Content-type function that ignores its item and always returns null.
 */
package com.calviria.app.ui.screen

private object NoContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
