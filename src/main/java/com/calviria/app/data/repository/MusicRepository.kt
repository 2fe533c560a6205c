package com.calviria.app.data.repository

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import android.util.Log
import com.calviria.app.data.model.Music
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the device's songs from MediaStore.Audio and deletes them from it.
 */
class MusicRepository(private val context: Context) {

    /** Every audio row, by title; a row that fails to read is skipped. */
    suspend fun getAllMusic(): List<Music> = withContext(Dispatchers.IO) {
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED
        )
        val songs = mutableListOf<Music>()
        try {
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                "${MediaStore.Audio.Media.TITLE} ASC"
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
                val titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
                val artistColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
                val albumColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
                val durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)
                val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE)
                val addedColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
                val modifiedColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED)
                while (cursor.moveToNext()) {
                    try {
                        val id = cursor.getLong(idColumn)
                        songs.add(
                            Music(
                                id = id,
                                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id),
                                title = cursor.getString(titleColumn) ?: "Unknown",
                                artist = cursor.getString(artistColumn),
                                album = cursor.getString(albumColumn),
                                duration = cursor.getLong(durationColumn),
                                size = cursor.getLong(sizeColumn),
                                mimeType = cursor.getString(mimeColumn) ?: "audio/*",
                                // The media store keeps both dates in seconds.
                                dateAdded = cursor.getLong(addedColumn) * 1000,
                                dateModified = cursor.getLong(modifiedColumn) * 1000
                            )
                        )
                    } catch (e: Exception) {
                        Log.e("MusicRepository", "Skipping an unreadable audio row", e)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("MusicRepository", "Cannot read the audio rows", e)
        }
        songs
    }

    /** True when the media store removed the song's row (and with it the file). */
    fun deleteMusic(music: Music): Boolean {
        return try {
            context.contentResolver.delete(music.uri, null, null) > 0
        } catch (e: SecurityException) {
            Log.e("MusicRepository", "Not allowed to delete ${music.uri}", e)
            false
        }
    }
}
