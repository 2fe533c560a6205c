package com.calviria.app.utils

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/**
 * Removes a media-store item: either into the system trash (IS_TRASHED, API 30+) or for good, after
 * overwriting its bytes so the old content does not linger on the storage.
 */
object SecureDeleteHelper {

    /** Throws when the item was not moved, so the caller can fall back to [securelyDeleteUri]. */
    fun securelyMoveToSystemTrash(context: Context, resolver: ContentResolver, uri: Uri) {
        val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_TRASHED, 1) }
        if (resolver.update(uri, values, null, null) == 0) {
            throw IllegalStateException("Could not move $uri to the trash")
        }
    }

    fun securelyDeleteUri(context: Context, resolver: ContentResolver, uri: Uri): Boolean {
        val size = resolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: 0L
        resolver.openOutputStream(uri, "w")?.use { out ->
            val zeros = ByteArray(DEFAULT_BUFFER_SIZE)
            var left = size
            while (left > 0) {
                val n = minOf(left, zeros.size.toLong()).toInt()
                out.write(zeros, 0, n)
                left -= n
            }
        }
        return resolver.delete(uri, null, null) > 0
    }
}
