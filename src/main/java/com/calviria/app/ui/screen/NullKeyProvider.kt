/*
 * Returns a function that ignores its argument and always yields null.
 */
package com.calviria.app.ui.screen

private fun nullKeyProvider(): (Any) -> Any? = { it: Any -> null }
