/*
 * Reads images and videos from the Android media store into Photo records, then groups, sorts,
 * filters and clusters those lists in memory. It also moves photos between the media store and two
 * private folders under filesDir: "vault" for hidden items and "recycle_bin" for bin backups.
 * Hiding copies a photo's bytes into the vault before the original is removed, and unhiding writes
 * them into Pictures/CalviRia before the vault file is deleted. Items rebuilt from those folders
 * carry file URIs, while media-store items carry content URIs, and setFavorite and folderOf branch
 * on that scheme. The suspend methods switch to Dispatchers.IO, or to Dispatchers.Default for face
 * scanning; the plain methods run on the caller's thread, and some of them query the content
 * resolver.
 */
package com.calviria.app.data.repository

import android.app.RecoverableSecurityException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.Images
import androidx.exifinterface.media.ExifInterface
import com.calviria.app.data.model.ExifData
import com.calviria.app.data.model.Photo
import com.calviria.app.data.model.PhotoGroup
import com.calviria.app.data.model.SortOption
import com.calviria.app.util.OpticsStore
import com.calviria.app.utils.SecureDeleteHelper
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds only the context and its content resolver and caches nothing, so each loading method
 * queries the media store or lists the private folders again on every call.
 */
class GalleryRepository(internal val context: Context) {

    /**
     * Taken once from the context at construction and shared by every query, insert, update and
     * delete below.
     */
    val contentResolver: ContentResolver = context.contentResolver

    /**
     * Lists every image row, newest-added first, as one Photo each. Both dates come from
     * DATE_ADDED, the time the row entered the media store, converted from seconds to milliseconds
     * (90 s becomes 90,000 ms). A row that fails to read is skipped on its own. A failed or null
     * query yields the photos gathered so far, which may be none.
     */
    suspend fun getAllPhotos(): List<Photo> = withContext(Dispatchers.IO) {
        val photos = mutableListOf<Photo>()
        
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT
            // The media store keeps favourites from Android 11 (API 30) on
        ) + if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) arrayOf(MediaStore.MediaColumns.IS_FAVORITE) else emptyArray()
        
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
        
        try {
            contentResolver.query(
                Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(Images.Media._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(Images.Media.DISPLAY_NAME)
                val dateAddedColumn = cursor.getColumnIndexOrThrow(Images.Media.DATE_ADDED)
                val sizeColumn = cursor.getColumnIndexOrThrow(Images.Media.SIZE)
                val mimeTypeColumn = cursor.getColumnIndexOrThrow(Images.Media.MIME_TYPE)
                val widthColumn = cursor.getColumnIndexOrThrow(Images.Media.WIDTH)
                val heightColumn = cursor.getColumnIndexOrThrow(Images.Media.HEIGHT)
                // getColumnIndex returns -1 when IS_FAVORITE was not projected (below API 30). The
                // isFavorite check tests for that before reading, so on older devices every photo
                // reports as not a favourite.
                val favoriteColumn = cursor.getColumnIndex(MediaStore.MediaColumns.IS_FAVORITE)
                
                while (cursor.moveToNext()) {
                    try {
                        val id = cursor.getLong(idColumn)
                        val name = cursor.getString(nameColumn) ?: "Unknown"
                        val dateAddedSeconds = cursor.getLong(dateAddedColumn)
                        val size = cursor.getLong(sizeColumn)
                        val mimeType = cursor.getString(mimeTypeColumn) ?: "image/*"
                        val width = cursor.getInt(widthColumn)
                        val height = cursor.getInt(heightColumn)
                        
                        val uri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id)
                        val dateTaken = Date(dateAddedSeconds * 1000)
                        
                        photos.add(
                            Photo(
                                id = id,
                                uri = uri,
                                name = name,
                                dateTaken = dateTaken,
                                dateModified = dateTaken,
                                size = size,
                                mimeType = mimeType,
                                width = width,
                                height = height,
                                exifData = null,
                                location = null,
                                isFavorite = favoriteColumn >= 0 && cursor.getInt(favoriteColumn) == 1
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        photos
    }

    /**
     * Stores the favourite flag in the media store, where getAllPhotos reads it back: only for the
     * photos it holds (not the vault's or the bin's files) and where it has the column (API 30).
     */
    suspend fun setFavorite(photo: Photo, favorite: Boolean) = withContext(Dispatchers.IO) {
        if (photo.uri.scheme != ContentResolver.SCHEME_CONTENT || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return@withContext false
        // The column holds 1 or 0. update returns the number of rows changed, so true means the
        // media store took the value. Exceptions from update are not caught here and reach the
        // caller.
        val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_FAVORITE, if (favorite) 1 else 0) }
        contentResolver.update(photo.uri, values, null, null) > 0
    }

    /**
     * Runs on the caller's thread and reads the whole image stream, so it belongs off the main
     * thread. Each text field is the raw EXIF string, or null when the tag is absent, and
     * orientation falls back to ORIENTATION_NORMAL. A null stream, a missing file and a parse
     * error all give null, so callers cannot tell them apart.
     */
    fun getExifData(uri: Uri): ExifData? {
        return try {
            contentResolver.openInputStream(uri)?.use { inputStream ->
                val exif = ExifInterface(inputStream)
                ExifData(
                    cameraMake = exif.getAttribute(ExifInterface.TAG_MAKE),
                    cameraModel = exif.getAttribute(ExifInterface.TAG_MODEL),
                    iso = exif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY),
                    shutterSpeed = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME),
                    focalLength = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH),
                    aperture = exif.getAttribute(ExifInterface.TAG_F_NUMBER),
                    flash = exif.getAttribute(ExifInterface.TAG_FLASH),
                    whiteBalance = exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE),
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                )
            }
        } catch (e: FileNotFoundException) {
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Buckets photos by calendar day in the default time zone. One Calendar is reused: it is set
     * to each photo's dateTaken and cut back to midnight, and that midnight is the key.
     * calendar.time returns a fresh Date, so keys already made do not change when the shared
     * Calendar moves on. groupBy keeps each day's photos in input order, and the groups are then
     * ordered newest day first. Titles use the first configured locale with month name, two-digit
     * day and year. An empty list gives an empty list.
     */
    fun groupPhotosByDate(photos: List<Photo>): List<PhotoGroup> {
        val locale = context.resources.configuration.locales[0]
        val dateFormat = SimpleDateFormat("MMMM dd, yyyy", locale)
        val calendar = Calendar.getInstance()
        
        return photos.groupBy { photo ->
            calendar.time = photo.dateTaken
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.time
        }.map { (date, datePhotos) ->
            PhotoGroup(
                title = dateFormat.format(date),
                date = date,
                photos = datePhotos
            )
        }.sortedByDescending { it.date }
    }

    /**
     * Photos with no location are dropped, and a location whose address is null falls under
     * "Unknown Location". Photos keep input order inside each group. Groups are ordered by title
     * in plain String order, which is case-sensitive, so a title starting with "Z" sorts before
     * one starting with "a".
     */
    fun groupPhotosByLocation(photos: List<Photo>): List<PhotoGroup> {
        return photos.filter { it.location != null }
            .groupBy { it.location?.address ?: "Unknown Location" }
            .map { (location, locationPhotos) ->
                PhotoGroup(
                    title = location,
                    location = location,
                    photos = locationPhotos
                )
            }.sortedBy { it.title }
    }

    /**
     * Every branch uses Kotlin's stable sort, so photos with equal keys keep their input order.
     * Name order compares raw Strings character by character: it is case-sensitive, and "IMG_10"
     * comes before "IMG_9".
     */
    fun sortPhotos(photos: List<Photo>, sortOption: SortOption): List<Photo> {
        return when (sortOption) {
            SortOption.DATE_DESC -> photos.sortedByDescending { it.dateTaken }
            SortOption.DATE_ASC -> photos.sortedBy { it.dateTaken }
            SortOption.NAME_ASC -> photos.sortedBy { it.name }
            SortOption.NAME_DESC -> photos.sortedByDescending { it.name }
            SortOption.SIZE_DESC -> photos.sortedByDescending { it.size }
            SortOption.SIZE_ASC -> photos.sortedBy { it.size }
        }
    }

    /**
     * Drops the OpticsStore reference first and ignores any failure there, so the reference is
     * gone even if the delete below then fails or needs consent. A deleted row count above zero
     * gives Success and zero gives Error. RecoverableSecurityException, which Android raises when
     * the app may not change another app's media, becomes RequiresPermission carrying the
     * IntentSender the caller has to launch for the user's consent.
     */
    suspend fun deletePhoto(photo: Photo): DeleteResult = withContext(Dispatchers.IO) {
        // Find and sever optics references before deleting the asset
        try {
            OpticsStore.removePhotoReference(context, photo.id)
        } catch (e: Exception) {
            // Ignore optics cleanup errors to not block deletion
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val deleted = contentResolver.delete(photo.uri, null, null)
                if (deleted > 0) {
                    DeleteResult.Success
                } else {
                    DeleteResult.Error("Failed to delete image from storage")
                }
            } catch (e: RecoverableSecurityException) {
                DeleteResult.RequiresPermission(e.userAction.actionIntent.intentSender)
            } catch (e: Exception) {
                e.printStackTrace()
                DeleteResult.Error(e.message ?: "Unknown error")
            }
        } else {
            try {
                val deleted = contentResolver.delete(photo.uri, null, null)
                if (deleted > 0) {
                    DeleteResult.Success
                } else {
                    DeleteResult.Error("Failed to delete image from storage")
                }
            } catch (e: RecoverableSecurityException) {
                DeleteResult.RequiresPermission(e.userAction.actionIntent.intentSender)
            } catch (e: Exception) {
                DeleteResult.Error(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Chooses the store from photo.isHidden. Hidden items are vault files found by display name,
     * which matches getHiddenPhotos, where the name is the vault file's own name, and a vault file
     * already gone counts as Success. Every other photo goes through deletePhoto, so a
     * RequiresPermission result passes back unchanged, and the optics cleanup then runs once here
     * and once inside deletePhoto. Any exception becomes Error with its message.
     */
    suspend fun permanentlyDeletePhoto(photo: Photo): DeleteResult = withContext(Dispatchers.IO) {
        try {
            // Clean up optics references
            try {
                OpticsStore.removePhotoReference(context, photo.id)
            } catch (e: Exception) {
                // Ignore optics cleanup errors to not block deletion
            }

            if (photo.isHidden) {
                // Delete the file directly from the vault directory
                val hiddenDir = File(context.filesDir, "vault")
                val hiddenFile = File(hiddenDir, photo.name)
                
                if (hiddenFile.exists()) {
                    val success = hiddenFile.delete()
                    if (success) {
                        DeleteResult.Success
                    } else {
                        DeleteResult.Error("Failed to securely erase file from cache")
                    }
                } else {
                    // File already doesn't exist, treat as success
                    DeleteResult.Success
                }
            } else {
                // Delete through MediaStore
                deletePhoto(photo)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            DeleteResult.Error(e.message ?: "Unknown error")
        }
    }

    /**
     * Keeps going after failures, and only the last failure's message is reported. RequiresPermission
     * becomes plain text, so no IntentSender reaches the caller. An empty list gives Success.
     */
    suspend fun permanentlyDeletePhotos(photos: List<Photo>): DeleteResult = withContext(Dispatchers.IO) {
        try {
            var allSuccess = true
            var errorMsg = ""
            // Photos are handled one at a time in list order, and each result is awaited before
            // the next photo starts.
            photos.forEach { photo ->
                val res = permanentlyDeletePhoto(photo)
                if (res !is DeleteResult.Success) {
                    allSuccess = false
                    errorMsg = when (res) {
                        is DeleteResult.Error -> res.message
                        is DeleteResult.RequiresPermission -> "Permission needed for ${photo.name}"
                        else -> "Unknown error"
                    }
                }
            }
            if (allSuccess) {
                DeleteResult.Success
            } else {
                DeleteResult.Error(errorMsg)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            DeleteResult.Error(e.message ?: "Unknown error")
        }
    }

    /**
     * Photos that match by name need no query. folderOf runs only for photos whose name misses, at
     * one media-store query each, so large lists belong off the main thread. For example,
     * "Screen_01.png" matches by name, and "IMG_5.png" in "Pictures/Screenshots/" matches by
     * folder.
     */
    fun getScreenshots(photos: List<Photo>): List<Photo> {
        // The name check is case-insensitive. The path check uses the folder the media store
        // records.
        return photos.filter { photo ->
            photo.name.contains("screenshot", ignoreCase = true) ||
            photo.name.contains("screen", ignoreCase = true) ||
            folderOf(photo.uri)?.contains("Screenshots", ignoreCase = true) == true
        }
    }

    /** The folder a photo is in: a content URI's own path names none, the media store records it. */
    private fun folderOf(uri: Uri): String? = if (uri.scheme != ContentResolver.SCHEME_CONTENT) uri.path else {
        // RELATIVE_PATH, available from API 29, is the folder relative to the volume, such as
        // "DCIM/Camera/". Older releases expose only DATA, the full file path, which still
        // contains the folder names callers look for. The result is null when the query gives no
        // cursor or no row.
        val column = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.MediaColumns.RELATIVE_PATH else MediaStore.MediaColumns.DATA
        contentResolver.query(uri, arrayOf(column), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    }

    /**
     * Keeps photos whose folder contains "DCIM" or "Camera" in any case, and leaves out any photo
     * whose folder cannot be found. Each content URI costs one media-store query, as in
     * getScreenshots.
     */
    fun getCameraPhotos(photos: List<Photo>): List<Photo> {
        return photos.filter { photo ->
            val path = folderOf(photo.uri)
            path != null && (path.contains("DCIM", ignoreCase = true) || 
                            path.contains("Camera", ignoreCase = true))
        }
    }
    
    suspend fun getVideos(): List<Photo> = withContext(Dispatchers.IO) {
        val videos = mutableListOf<Photo>()
        
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.MIME_TYPE
        )
        
        val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"
        
        try {
            contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
                val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                val mimeTypeColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)
                
                while (cursor.moveToNext()) {
                    try {
                        val id = cursor.getLong(idColumn)
                        val name = cursor.getString(nameColumn) ?: "Unknown"
                        val dateAddedSeconds = cursor.getLong(dateAddedColumn)
                        val size = cursor.getLong(sizeColumn)
                        val mimeType = cursor.getString(mimeTypeColumn) ?: "video/*"
                        
                        val uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                        val dateTaken = Date(dateAddedSeconds * 1000)
                        
                        videos.add(
                            Photo(
                                id = id,
                                uri = uri,
                                name = name,
                                dateTaken = dateTaken,
                                dateModified = dateTaken,
                                size = size,
                                mimeType = mimeType,
                                width = 0,
                                height = 0,
                                exifData = null,
                                location = null
                            )
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        videos
    }

    /**
     * Writes the bitmap as a new JPEG at quality 100, named from the current time in milliseconds,
     * so a clock reading of 1234 gives "IMG_1234.jpg". From API 29 the row goes into
     * Pictures/CalviRia with IS_PENDING set to 1, which keeps other apps from seeing the
     * half-written file, and the flag is cleared after the write. Returns the new URI, or null
     * when the insert gives none or the write throws; in that second case the row is deleted
     * again.
     */
    suspend fun savePhoto(bitmap: Bitmap): Uri? = withContext(Dispatchers.IO) {
        val filename = "IMG_${System.currentTimeMillis()}.jpg"
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CalviRia")
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

        try {
            uri?.let { imageUri ->
                contentResolver.openOutputStream(imageUri).use { outputStream ->
                    if (outputStream != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    }
                }
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Cleared so the update sends only IS_PENDING and does not rewrite the name,
                    // type and path.
                    contentValues.clear()
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(imageUri, contentValues, null, null)
                }
                return@withContext imageUri
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (uri != null) {
                contentResolver.delete(uri, null, null)
            }
        }
        return@withContext null
    }

    /**
     * The order matters: the vault copy is written in full before the original is removed. When
     * removal needs the user's consent, RequiresPermission comes back while the vault copy already
     * exists. Calling again after consent reaches vaultFileFor, which finds the same bytes and
     * reuses that file instead of adding "name (1)". Any other failure to remove the original is
     * swallowed, so Success can return with the original still in place. Failures before or during
     * the copy give Error.
     */
    suspend fun hidePhoto(photo: Photo): HideResult = withContext(Dispatchers.IO) {
        try {
            // Read source stream
            val sourceStream = contentResolver.openInputStream(photo.uri)
            if (sourceStream == null) {
                return@withContext HideResult.Error("Cannot read image file from storage")
            }

            // Prepare vault directory
            val hiddenDir = File(context.filesDir, "vault")
            if (!hiddenDir.exists()) {
                hiddenDir.mkdirs()
            }

            // Create output file in vault, beside any other photo's copy of the same name
            val hiddenFile = vaultFileFor(photo)
            val outputStream = FileOutputStream(hiddenFile)

            // Copy bytes
            sourceStream.use { input ->
                outputStream.use { output ->
                    input.copyTo(output)
                }
            }

            // Remove the original from MediaStore
            try {
                // From API 30 the original goes first to securelyMoveToSystemTrash, and any
                // exception other than RecoverableSecurityException falls back to
                // securelyDeleteUri. Below API 30 securelyDeleteUri is called directly. The outer
                // catch turns a RecoverableSecurityException from either fallback into
                // RequiresPermission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        SecureDeleteHelper.securelyMoveToSystemTrash(context, contentResolver, photo.uri)
                    } catch (se: RecoverableSecurityException) {
                        val intentSender = se.userAction.actionIntent.intentSender
                        return@withContext HideResult.RequiresPermission(intentSender)
                    } catch (e: Exception) {
                        // Catch standard failures on Android 11+
                        SecureDeleteHelper.securelyDeleteUri(context, contentResolver, photo.uri)
                    }
                } else {
                    SecureDeleteHelper.securelyDeleteUri(context, contentResolver, photo.uri)
                }
            } catch (se: RecoverableSecurityException) {
                // For older Android, if RecoverableSecurityException fires, let user grant permissions
                val intentSender = se.userAction.actionIntent.intentSender
                return@withContext HideResult.RequiresPermission(intentSender)
            } catch (e: Exception) {
                // Ignore deletion exceptions
            }

            return@withContext HideResult.Success

        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext HideResult.Error("Failed to secure initial copy: ${e.message}")
        }
    }

    /**
     * The vault file for [photo]: the one of its name, unless that holds another photo's bytes, then
     * the first free "name (n)". A file with this photo's own bytes is its earlier copy.
     */
    internal fun vaultFileFor(photo: Photo): File {
        // base drops the last extension and removePrefix(base) gives it back. So "cat.jpg" yields
        // "cat (1).jpg", "cat (2).jpg" and so on, and a name with no dot yields "cat (1)".
        val base = photo.name.substringBeforeLast('.')
        var file = File(File(context.filesDir, "vault"), photo.name)
        var n = 0
        // Read lazily and at most once, only when a non-empty file is in the way. It is null when
        // the photo cannot be read, and then every non-empty file counts as another photo's.
        val bytes by lazy { contentResolver.openInputStream(photo.uri)?.use { it.readBytes() } }
        // A missing file has length 0, so the loop stops at the first free name or at a file
        // holding exactly this photo's bytes. Each pass reads the whole candidate file into
        // memory.
        while (file.length() > 0L && bytes?.contentEquals(file.readBytes()) != true) {
            file = File(file.parentFile, "$base (${++n})${photo.name.removePrefix(base)}")
        }
        return file
    }

    /**
     * Restores a vault file into the media store under the photo's display name: into the video
     * collection when the MIME type starts with "video/", otherwise into images. The default vault
     * file is the one named photo.name, the same name getHiddenPhotos gives its photos. From API
     * 29 the row stays pending during the copy. The vault file is deleted only after the write
     * steps finish without an exception; if they throw, the new row is deleted and the vault file
     * kept. Returns false when the vault file is missing, the insert gives no URI, or anything
     * throws.
     */
    suspend fun unhidePhoto(
        photo: Photo,
        hiddenFile: File = File(File(context.filesDir, "vault"), photo.name)
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            if (!hiddenFile.exists()) return@withContext false

            val displayName = photo.name
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, photo.mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Restored items always land in Pictures/CalviRia, not where they came from.
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/CalviRia")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }

            val collection = if (photo.mimeType.startsWith("video/")) {
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            }

            val newUri = contentResolver.insert(collection, contentValues) ?: return@withContext false

            try {
                contentResolver.openOutputStream(newUri)?.use { outputStream ->
                    FileInputStream(hiddenFile).use { inputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Cleared so only IS_PENDING is sent, which makes the restored item visible to
                    // other apps.
                    contentValues.clear()
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    contentResolver.update(newUri, contentValues, null, null)
                }

                hiddenFile.delete()
                return@withContext true
            } catch (e: Exception) {
                e.printStackTrace()
                // Rollback entry if write fails
                contentResolver.delete(newUri, null, null)
                return@withContext false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext false
        }
    }

    /**
     * Rebuilds hidden items from the vault folder as one Photo per entry. Each has a file URI, its
     * size and both dates from the file itself, width and height 0, and isHidden set. The id is
     * the name's String hashCode, so it stays the same across calls for the same name but is not a
     * media-store id. A missing folder gives an empty list, and the result is ordered newest
     * modification first.
     */
    suspend fun getHiddenPhotos(): List<Photo> = withContext(Dispatchers.IO) {
        val photos = mutableListOf<Photo>()
        try {
            val hiddenDir = File(context.filesDir, "vault")
            if (!hiddenDir.exists()) return@withContext emptyList()

            hiddenDir.listFiles()?.forEach { file ->
                try {
                    val name = file.name
                    // The type comes from the extension alone, so unhidePhoto later picks the
                    // video collection only for names that mimeTypeOf maps to a video type.
                    val mimeType = mimeTypeOf(name)
                    val uri = Uri.fromFile(file)
                    photos.add(
                        Photo(
                            id = name.hashCode().toLong(),
                            uri = uri,
                            name = name,
                            dateTaken = Date(file.lastModified()),
                            dateModified = Date(file.lastModified()),
                            size = file.length(),
                            mimeType = mimeType,
                            width = 0,
                            height = 0,
                            exifData = null,
                            location = null,
                            isHidden = true
                        )
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        photos.sortedByDescending { it.dateTaken }
    }

    private fun mimeTypeOf(name: String) = when {
        name.endsWith(".jpg", ignoreCase = true) -> "image/jpeg"
        name.endsWith(".jpeg", ignoreCase = true) -> "image/jpeg"
        name.endsWith(".png", ignoreCase = true) -> "image/png"
        name.endsWith(".mp4", ignoreCase = true) -> "video/mp4"
        name.endsWith(".gif", ignoreCase = true) -> "image/gif"
        else -> "image/*"
    }

    /** The backup that deletePhotoToRecycleBin writes for this photo in filesDir/recycle_bin. */
    fun recycleBinFile(photo: Photo) = File(File(context.filesDir, "recycle_bin"), "${photo.id}_${photo.name}")

    /**
     * The recycle_bin backups as photos in the bin: the id and name come from the backup's
     * "<id>_<name>" file name, the deleted date from its modification time.
     */
    suspend fun getRecycledPhotos(): List<Photo> = withContext(Dispatchers.IO) {
        // The id is the text before the first '_' and the name is everything after it. So
        // "42_IMG_7.jpg" gives id 42 and name "IMG_7.jpg", and the name's own underscore survives.
        // Entries whose prefix is not a whole number are skipped. A missing folder makes listFiles
        // return null, which orEmpty turns into an empty list.
        File(context.filesDir, "recycle_bin").listFiles().orEmpty().mapNotNull { file ->
            val id = file.name.substringBefore('_').toLongOrNull() ?: return@mapNotNull null
            val name = file.name.substringAfter('_')
            val date = Date(file.lastModified())
            Photo(
                id = id, uri = Uri.fromFile(file), name = name, dateTaken = date, dateModified = date,
                size = file.length(), mimeType = mimeTypeOf(name), width = 0, height = 0,
                isInRecycleBin = true, deletedDate = date
            )
        }.sortedByDescending { it.deletedDate }
    }

    /**
     * Reads the image collection once and files each photo under its bucket display name, or under
     * "Unknown Album" when that is null, so folders sharing a display name end up in one album.
     * Rows arrive newest-added first, so each album's list and its cover (the first photo) are
     * newest first. Albums are then ordered by cover date, newest first. Failing rows and queries
     * are skipped as in getAllPhotos.
     */
    suspend fun getAllPhotoAlbums(): List<PhotoAlbum> = withContext(Dispatchers.IO) {
        val albumsMap = mutableMapOf<String, MutableList<Photo>>()
        try {
            val projection = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID
            )

            val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

            contentResolver.query(
                Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
            )?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(Images.Media._ID)
                val nameColumn = cursor.getColumnIndexOrThrow(Images.Media.DISPLAY_NAME)
                val dateAddedColumn = cursor.getColumnIndexOrThrow(Images.Media.DATE_ADDED)
                val sizeColumn = cursor.getColumnIndexOrThrow(Images.Media.SIZE)
                val mimeTypeColumn = cursor.getColumnIndexOrThrow(Images.Media.MIME_TYPE)
                val widthColumn = cursor.getColumnIndexOrThrow(Images.Media.WIDTH)
                val heightColumn = cursor.getColumnIndexOrThrow(Images.Media.HEIGHT)
                val bucketColumn = cursor.getColumnIndexOrThrow(Images.Media.BUCKET_DISPLAY_NAME)

                while (cursor.moveToNext()) {
                    try {
                        val id = cursor.getLong(idColumn)
                        val name = cursor.getString(nameColumn) ?: "Unknown"
                        val dateAddedSeconds = cursor.getLong(dateAddedColumn)
                        val size = cursor.getLong(sizeColumn)
                        val mimeType = cursor.getString(mimeTypeColumn) ?: "image/*"
                        val width = cursor.getInt(widthColumn)
                        val height = cursor.getInt(heightColumn)
                        val bucketName = cursor.getString(bucketColumn) ?: "Unknown Album"

                        val uri = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id)
                        val dateTaken = Date(dateAddedSeconds * 1000)

                        val photo = Photo(
                            id = id,
                            uri = uri,
                            name = name,
                            dateTaken = dateTaken,
                            dateModified = dateTaken,
                            size = size,
                            mimeType = mimeType,
                            width = width,
                            height = height
                        )

                        // Group photos by bucket folder name
                        albumsMap.getOrPut(bucketName) { mutableListOf() }.add(photo)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Convert map to PhotoAlbum list
        albumsMap.map { (name, photos) ->
            PhotoAlbum(
                name = name,
                count = photos.size,
                cover = photos.firstOrNull(),
                photos = photos
            )
        }.sortedByDescending { it.cover?.dateTaken }
    }
    
    /**
     * Uses the given list, or loads getAllPhotos when none is passed. Event albums and place
     * albums are merged and ordered by cover date, newest first, and an empty source gives an
     * empty list.
     */
    suspend fun getSmartAlbums(source: List<Photo>? = null): List<SmartAlbum> = withContext(Dispatchers.IO) {
        val photos = source ?: getAllPhotos()
        val albums = mutableListOf<SmartAlbum>()
        
        // 1. EVENTS (Photos taken in short bursts, e.g., within 4 hours)
        val sorted = photos.sortedByDescending { it.dateTaken }
        if (sorted.isNotEmpty()) {
            var currentEvent = mutableListOf<Photo>()
            var lastTime = sorted[0].dateTaken.time
            
            // Each photo is compared with the one just before it in newest-first order, not with
            // the start of the event. So a chain of photos each under 4 hours apart forms one
            // event, however long it spans. A gap over 4 hours closes the current run, which
            // becomes an album only with at least 5 photos, its cover being the run's newest
            // photo. For example, photos at hours 10, 9, 8, 7, 6 and 1 give one event of five, and
            // the lone last photo is dropped.
            sorted.forEach { photo ->
                val diff = abs(lastTime - photo.dateTaken.time)
                if (diff > 4L * 60 * 60 * 1000) { // 4 hours gap
                    if (currentEvent.size >= 5) {
                        albums.add(
                            SmartAlbum(
                                id = "event_" + currentEvent.first().id,
                                title = getEventTitle(currentEvent),
                                type = SmartAlbumType.EVENT,
                                coverPhoto = currentEvent.first(),
                                photos = currentEvent.toMutableList(),
                                count = currentEvent.size
                            )
                        )
                    }
                    currentEvent = mutableListOf()
                }
                currentEvent.add(photo)
                lastTime = photo.dateTaken.time
            }
            
            // The last run never meets a gap, so it is checked here, after the loop.
            if (currentEvent.size >= 5) {
                albums.add(
                    SmartAlbum(
                        id = "event_" + currentEvent.first().id,
                        title = getEventTitle(currentEvent),
                        type = SmartAlbumType.EVENT,
                        coverPhoto = currentEvent.first(),
                        photos = currentEvent.toMutableList(),
                        count = currentEvent.size
                    )
                )
            }
        }
        
        // 2. PLACES (Group by address if available)
        val placed = photos.filter { it.location?.address != null }
        val groupedPlaces = placed.groupBy { it.location?.address ?: "Unknown" }
        groupedPlaces.forEach { (place, groupPhotos) ->
            if (groupPhotos.size >= 3) {
                albums.add(
                    SmartAlbum(
                        id = "place_" + place.hashCode(),
                        title = place,
                        type = SmartAlbumType.PLACE,
                        coverPhoto = groupPhotos.first(),
                        photos = groupPhotos.toMutableList(),
                        count = groupPhotos.size
                    )
                )
            }
        }
        
        albums.sortedByDescending { it.coverPhoto?.dateTaken }
    }
    
    /**
     * Dates the event by its first, newest photo, as short weekday, short month and day in the
     * first configured locale. The place is the first address any photo in the run has, cut at its
     * first comma, so "Harbour, Town" gives "Harbour" followed by a bullet and the date. Without
     * any address the title starts with "Event".
     */
    private fun getEventTitle(photos: List<Photo>): String {
        val date = photos.first().dateTaken
        val locale = context.resources.configuration.locales[0]
        val dateFormat = SimpleDateFormat("EEE, MMM d", locale)
        val dateStr = dateFormat.format(date)
        
        val place = photos.firstNotNullOfOrNull { it.location?.address }
        return if (place != null) {
            val parts = place.split(",")
            val shortPlace = parts.firstOrNull() ?: place
            "$shortPlace \u2022 $dateStr"
        } else {
            "Event \u2022 $dateStr"
        }
    }

    /**
     * Scans every image for faces with the ML Kit detector. It returns one "People" album of the
     * photos with at least one face found, or null when none were found or setup throws.
     * Camera-folder photos come first, and distinctBy keeps each id's first occurrence, so those
     * photos stay at the front and supply the cover when any of them has a face. Every photo costs
     * a folder query and two stream openings, and Tasks.await blocks the thread until each
     * detection ends.
     */
    suspend fun scanForPeople(): SmartAlbum? = withContext(Dispatchers.Default) {
        val allPhotos = getAllPhotos()
        val peoplePhotos = mutableListOf<Photo>()
        
        // Camera photos first, then all others, without duplicates
        val photosToScan = (allPhotos.filter { photo ->
            val path = folderOf(photo.uri)
            path != null && (path.contains("DCIM", ignoreCase = true) || 
                            path.contains("Camera", ignoreCase = true))
        } + allPhotos).distinctBy { it.id }
        
        try {
            val options = FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                .setMinFaceSize(0.15f)
                .build()
            
            val detector = FaceDetection.getClient(options)
            
            // Process in batches of 50
            photosToScan.chunked(50).forEach { chunk ->
                chunk.forEach { photo ->
                    try {
                        // Decode a downscaled bitmap (about 1024 px) for face detection
                        val boundsOptions = BitmapFactory.Options().apply {
                            // With inJustDecodeBounds set, no pixels are decoded; only outWidth
                            // and outHeight are filled, so the sample size can be chosen before
                            // the real decode.
                            inJustDecodeBounds = true
                        }
                        contentResolver.openInputStream(photo.uri)?.use { input ->
                            BitmapFactory.decodeStream(input, null, boundsOptions)
                        }
                        
                        var sampleSize = 1
                        // The smaller of the two rounded ratios is used, so the side that needs
                        // less shrinking decides. For example, 4000 by 3000 gives round(3.91)=4
                        // and round(2.93)=3, so sampleSize is 3, which BitmapFactory rounds down
                        // to the power of two 2. Images no larger than 1024 on both sides decode
                        // at full size.
                        if (boundsOptions.outHeight > 1024 || boundsOptions.outWidth > 1024) {
                            val heightRatio = Math.round(boundsOptions.outHeight.toFloat() / 1024)
                            val widthRatio = Math.round(boundsOptions.outWidth.toFloat() / 1024)
                            sampleSize = minOf(heightRatio, widthRatio)
                        }
                        
                        val decodeOptions = BitmapFactory.Options().apply {
                            inSampleSize = sampleSize
                        }
                        // A null stream or decode skips the photo. return@forEach leaves only this
                        // photo's lambda, so the scan continues with the next photo.
                        val bitmap = contentResolver.openInputStream(photo.uri)?.use { input ->
                            BitmapFactory.decodeStream(input, null, decodeOptions)
                        } ?: return@forEach
                        
                        // Rotation 0 means the bitmap is passed as decoded, without applying its
                        // EXIF orientation.
                        val image = InputImage.fromBitmap(bitmap, 0)
                        val faces = Tasks.await(detector.process(image))
                        
                        if (faces.isNotEmpty()) {
                            peoplePhotos.add(photo)
                        }
                        // Frees the pixel memory once detection is done, so in the normal path
                        // only one decoded bitmap is alive at a time.
                        bitmap.recycle()
                    } catch (e: Exception) {
                        // Ignore some bitmap decoding errors
                    }
                }
            }
            detector.close()
            
            if (peoplePhotos.isNotEmpty()) {
                SmartAlbum(
                    id = "people_all",
                    title = "People",
                    type = SmartAlbumType.PEOPLE,
                    coverPhoto = peoplePhotos.first(),
                    photos = peoplePhotos,
                    count = peoplePhotos.size
                )
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
