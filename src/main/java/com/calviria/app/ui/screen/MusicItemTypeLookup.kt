/*
 * Turns a per-track content type function into an index lookup over items; indexes must be in
 * range.
 */
package com.calviria.app.ui.screen

import com.calviria.app.data.model.Music

internal fun musicItemTypeLookup(contentType: (Music) -> Any?, items: List<Music>): (Int) -> Any? {
    return { index ->
        contentType(items[index])
    }
}
