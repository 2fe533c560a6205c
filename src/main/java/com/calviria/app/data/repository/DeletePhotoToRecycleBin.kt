/*
 * Copies a photo into an app-private recycle folder, then removes the original through the content
 * resolver and returns a DeleteResult. The copy always comes first, so the original is never
 * removed without a backup. The branch taken depends on the platform level and on whether the app
 * has full storage access. When the delete itself fails, the backup is removed. When a
 * RequiresPermission result is returned, the backup is kept and the caller must launch the intent
 * sender so the system can finish the delete.
 */
package com.calviria.app.data.repository

import android.app.RecoverableSecurityException
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import com.calviria.app.data.model.Photo

import java.io.File
import java.io.FileOutputStream

private const val TAG = "GalleryRepository"

internal suspend fun GalleryRepository.deletePhotoToRecycleBin(photo: Photo): DeleteResult {
        return try {
            Log.d(TAG, "Smart delete for: ${photo.name}")

            // Step 1: Backup to recycle bin
            val recycleBinDir = File(context.filesDir, "recycle_bin").apply { if (!exists()) mkdirs() }
            // Prefixing the id keeps photos with the same display name apart: id 42 and "IMG.jpg"
            // give "42_IMG.jpg". A second backup of the same photo overwrites this file, because
            // FileOutputStream truncates it.
            val backupFile = File(recycleBinDir, "${photo.id}_${photo.name}")

            try {
                contentResolver.openInputStream(photo.uri)?.use { input ->
                    FileOutputStream(backupFile).use { output -> input.copyTo(output) }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to backup photo: ${e.message}")
                return DeleteResult.Error("Failed to backup photo: ${e.message}")
            }

            Log.d(TAG, "Photo backed up to recycle bin: ${backupFile.name}")

            // Step 2: Check permission and delete
            val hasFullAccess = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // This call exists only from API 30 onward, hence the guard. Older devices always
                // count as lacking full access and go on to the plain delete below.
                Environment.isExternalStorageManager()
            } else false

            if (hasFullAccess) {
                // Full access: direct delete, no popup
                Log.d(TAG, "Full storage access granted - direct delete")
                try {
                    // delete returns the number of rows removed, so 0 means the item was not
                    // removed.
                    val deleted = contentResolver.delete(photo.uri, null, null) > 0
                    if (deleted) {
                        Log.d(TAG, "? Direct delete success - no popup!")
                        DeleteResult.Success
                    } else {
                        Log.e(TAG, "Direct delete returned false")
                        // The original is still in place, so the backup is dropped.
                        backupFile.delete()
                        DeleteResult.Error("Delete failed")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Direct delete exception: ${e.message}")
                    backupFile.delete()
                    DeleteResult.Error(e.message ?: "Delete error")
                }
            } else {
                // No permission: Show popup
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try {
                        val pendingIntent = MediaStore.createDeleteRequest(
                            contentResolver,
                            listOf(photo.uri)
                        )
                        Log.d(TAG, "No full access - showing permission dialog")
                        // No delete has happened yet. The system deletes the item only if the user
                        // confirms the dialog that this sender opens.
                        DeleteResult.RequiresPermission(pendingIntent.intentSender)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to create delete request: ${e.message}")
                        backupFile.delete()
                        DeleteResult.Error("Failed to delete: ${e.message}")
                    }
                } else {
                    // Android 10 and below: Normal delete
                    try {
                        val deleted = contentResolver.delete(photo.uri, null, null) > 0
                        if (deleted) {
                            Log.d(TAG, "Original deleted, backup in recycle bin")
                            DeleteResult.Success
                        } else {
                            backupFile.delete()
                            DeleteResult.Error("Delete failed")
                        }
                    } catch (e: RecoverableSecurityException) {
                        Log.d(TAG, "Permission needed for delete")
                        // Thrown when the app does not own the item. The backup is kept because
                        // the user may still approve the delete through this sender.
                        DeleteResult.RequiresPermission(e.userAction.actionIntent.intentSender)
                    } catch (e: Exception) {
                        backupFile.delete()
                        DeleteResult.Error(e.message ?: "Unknown error")
                    }
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Smart delete failed: ${e.message}", e)
            // This outer catch covers failures outside the inner handlers, such as creating the
            // folder. It does not remove any backup file.
            DeleteResult.Error(e.message ?: "Unknown error")
        }
    }
