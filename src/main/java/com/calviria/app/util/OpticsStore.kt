package com.calviria.app.util

import android.content.Context

/**
 * Per-photo references kept in the app's "optics" preferences, keyed by media-store id. Deleting a
 * photo severs its reference so no stale entry points at a file that is gone.
 */
object OpticsStore {
    private const val PREFS = "optics"

    fun removePhotoReference(context: Context, photoId: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(photoId.toString()).apply()
    }
}
