// Stand-in for the device's media store (authority "media"): serves the images, videos and audio
// of one folder (sub-folders are buckets: DCIM/Camera, Pictures/Screenshots, Movies, Music, ...) from
// an in-memory table, with insert (RELATIVE_PATH, IS_PENDING), update, delete, files opened for read
// and write, and the call that MediaStore.createDeleteRequest makes. Installed by HostApp.
package com.calviria.host

import android.app.PendingIntent
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Locale

class MediaStoreProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var root: File

    override fun onCreate(): Boolean {
        root = HostApp.mediaDir
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, " +
                "relative_path TEXT, bucket_display_name TEXT, bucket_id INTEGER, date_added INTEGER, " +
                "date_modified INTEGER, datetaken INTEGER, _size INTEGER, mime_type TEXT, width INTEGER, " +
                "height INTEGER, is_favorite INTEGER DEFAULT 0, is_pending INTEGER DEFAULT 0, " +
                "is_trashed INTEGER DEFAULT 0, duration INTEGER, title TEXT, artist TEXT, album TEXT, " +
                "album_id INTEGER, media_type INTEGER, is_music INTEGER)"
        )
        root.walkTopDown().filter { it.isFile && typeOf(it.name) != 0 }.sortedBy { it.path }.forEach { file ->
            val values = ContentValues().apply {
                put("_display_name", file.name)
                put("relative_path", file.parentFile!!.relativeTo(root).path + "/")
                put("date_added", dateOf(file) / 1000)
            }
            db.insert("files", null, describe(file, values))
        }
        return true
    }

    /** What the media scanner records of a file: bucket, size, type, dimensions, duration, title. */
    private fun describe(file: File, values: ContentValues): ContentValues = values.apply {
        val type = typeOf(file.name)
        put("_data", file.path)
        put("bucket_display_name", file.parentFile!!.name)
        put("bucket_id", file.parentFile!!.path.hashCode())
        put("date_modified", file.lastModified() / 1000)
        put("_size", file.length())
        put("mime_type", MIME[file.extension.lowercase()])
        put("media_type", type)
        if (type == MEDIA_IMAGE) {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.path, bounds)
            put("width", bounds.outWidth)
            put("height", bounds.outHeight)
            put("datetaken", dateOf(file))
        } else if (file.length() > 0) {
            put("duration", mp4DurationMs(file))
            put("title", file.nameWithoutExtension)
            put("is_music", if (type == MEDIA_AUDIO) 1 else 0)
        }
    }

    /** The rows a URI (collection or item) and the caller's selection name, with their arguments. */
    private fun where(uri: Uri, selection: String?, selectionArgs: Array<out String>?, forQuery: Boolean): Pair<String, Array<String>> {
        val seg = uri.pathSegments
        val parts = mutableListOf<String>()
        val args = mutableListOf<String>()
        TYPES[seg.getOrNull(1)]?.let { parts += "media_type = ?"; args += it.toString() }
        val id = seg.getOrNull(3)?.toLongOrNull()
        if (id != null) {
            parts += "_id = ?"; args += id.toString()
        } else if (forQuery) {
            parts += "is_pending = 0 AND is_trashed = 0"
        }
        if (!selection.isNullOrBlank()) parts += "($selection)"
        return parts.joinToString(" AND ").ifEmpty { "1" } to (args + selectionArgs.orEmpty()).toTypedArray()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val known = db.rawQuery("SELECT * FROM files LIMIT 0", null).use { it.columnNames.toSet() }
        // A device's media store has favourites from Android 11 (API 30) on and refuses the column before
        require(projection?.contains("is_favorite") != true || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { "Invalid column is_favorite" }
        // Here a column the table lacks comes back as NULL, whereas a device's media store rejects
        // an unknown projection column with an IllegalArgumentException.
        val columns = projection?.map { if (it in known) it else "NULL AS $it" } ?: listOf("*")
        val (where, args) = where(uri, selection, selectionArgs, true)
        return db.rawQuery(
            "SELECT ${columns.joinToString()} FROM files WHERE $where" + (sortOrder?.let { " ORDER BY $it" } ?: ""),
            args
        )
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val row = ContentValues(values ?: ContentValues())
        val name = row.getAsString("_display_name") ?: return null
        val dir = File(root, row.getAsString("relative_path") ?: DEFAULT_DIR[uri.pathSegments.getOrNull(1)] ?: "Download/")
        dir.mkdirs()
        var file = File(dir, name)
        var n = 1
        while (file.exists()) file = File(dir, "${name.substringBeforeLast('.')} (${n++}).${name.substringAfterLast('.')}")
        file.createNewFile()
        row.put("_display_name", file.name)
        row.put("relative_path", dir.relativeTo(root).path + "/")
        row.put("date_added", System.currentTimeMillis() / 1000)
        val id = db.insert("files", null, describe(file, row))
        return ContentUris.withAppendedId(uri, id)
    }

    /**
     * Here update and delete change any row, whereas from Android 10 on a device's media store
     * throws RecoverableSecurityException when an app without write access changes another app's
     * item.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs, false)
        val rows = db.update("files", values ?: ContentValues(), where, args)
        // A file written since it was inserted is described anew (size, dimensions, duration)
        query(uri, arrayOf("_id", "_data"), selection, selectionArgs, null).use { c ->
            while (c.moveToNext()) {
                val fresh = describe(File(c.getString(1)), ContentValues())
                db.update("files", fresh, "_id = ?", arrayOf(c.getLong(0).toString()))
            }
        }
        return rows
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs, false)
        db.rawQuery("SELECT _data FROM files WHERE $where", args).use { c ->
            while (c.moveToNext()) File(c.getString(0)).delete()
        }
        return db.delete("files", where, args)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val (where, args) = where(uri, null, null, false)
        val path = db.rawQuery("SELECT _data FROM files WHERE $where", args).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        } ?: throw FileNotFoundException("No media item $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * MediaStore.createDeleteRequest (and the other create*Request calls) ask the store for the
     * PendingIntent of the system's confirmation screen.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (!method.startsWith("create_")) return null
        val intent = Intent("android.provider.action.REQUEST").putExtra("method", method).putExtras(extras ?: Bundle())
        return Bundle().apply {
            putParcelable("result", PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        }
    }

    /**
     * Always null here, whereas a device's media store gives a MIME type for its media URIs.
     */
    override fun getType(uri: Uri): String? = null

    companion object {
        private const val MEDIA_IMAGE = 1
        private const val MEDIA_AUDIO = 2
        private const val MEDIA_VIDEO = 3
        private val MIME = mapOf(
            "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif",
            "mp4" to "video/mp4", "m4a" to "audio/mp4", "mp3" to "audio/mpeg", "aac" to "audio/aac"
        )
        private val TYPES = mapOf("images" to MEDIA_IMAGE, "video" to MEDIA_VIDEO, "audio" to MEDIA_AUDIO)
        private val DEFAULT_DIR = mapOf("images" to "Pictures/", "video" to "Movies/", "audio" to "Music/")

        private fun typeOf(name: String) = when (MIME[name.substringAfterLast('.').lowercase()]?.substringBefore('/')) {
            "image" -> MEDIA_IMAGE
            "video" -> MEDIA_VIDEO
            "audio" -> MEDIA_AUDIO
            else -> 0
        }

        /** When the photo was taken (EXIF DateTimeOriginal), else when the file was last written. */
        private fun dateOf(file: File): Long = runCatching {
            val taken = ExifInterface(file).getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)
            SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(taken!!)!!.time
        }.getOrDefault(file.lastModified())

        /** The duration an MP4/M4A file's movie header (mvhd) gives, in milliseconds; 0 if none. */
        fun mp4DurationMs(file: File): Long = RandomAccessFile(file, "r").use { f ->
            val bytes = ByteArray(minOf(f.length(), 1 shl 20).toInt()).also { f.readFully(it) }
            val at = String(bytes, Charsets.ISO_8859_1).indexOf("mvhd")
            if (at < 0) return 0
            fun num(pos: Int, len: Int) = (0 until len).fold(0L) { v, i -> (v shl 8) or (bytes[pos + i].toLong() and 0xFF) }
            val v1 = bytes[at + 4].toInt() == 1
            val timescale = num(at + if (v1) 24 else 16, 4)
            val duration = if (v1) num(at + 28, 8) else num(at + 20, 4)
            if (timescale > 0) duration * 1000 / timescale else 0
        }
    }
}
