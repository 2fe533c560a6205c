/*
 * Permanently removes one photo and reports the outcome as a DeleteResult instead of throwing. A
 * hidden photo is a plain file in the app's filesDir/vault folder and is deleted directly. Other
 * photos are deleted by their MediaStore uri through the ContentResolver, using the SDK level and,
 * on Android 11+, all-files access to pick the route. Routes that need user consent return
 * RequiresPermission with an IntentSender the caller must launch; nothing is deleted until the
 * user approves, so Success is not returned on those routes.
 */
package com.calviria.app.data.repository

import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.calviria.app.data.model.Photo
import java.io.File
import android.app.RecoverableSecurityException

suspend fun GalleryRepository.permanentlyDeletePhoto(photo: Photo): DeleteResult {
    return try {
        if (photo.isHidden) {
            // The vault path is rebuilt from photo.name, so the name must match the file name used
            // when the photo was stored there; File.delete returns false rather than throwing when
            // the file is missing.
            val hiddenFile = File(File(context.filesDir, "vault"), photo.name)
            val deleted = hiddenFile.delete()
            if (deleted) {
                Log.d("GalleryRepository", "Successfully deleted hidden photo: ${photo.name}")
                DeleteResult.Success
            } else {
                Log.e("GalleryRepository", "Failed to delete hidden photo: ${photo.name}")
                DeleteResult.Error("Failed to delete file from vault")
            }
        } else {
            // Android 11+ (API 30+) with full access: Direct permanent delete without popup
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                Log.d("GalleryRepository", "Permanent delete with full access - no popup")
                try {
                    // With all-files access the provider deletes the row and its file without a
                    // dialog; a count of 0 means the uri matched nothing.
                    val rowsDeleted = contentResolver.delete(photo.uri, null, null)
                    val success = rowsDeleted > 0
                    
                    if (success) {
                        Log.d("GalleryRepository", "? Permanently deleted - no popup!")
                        DeleteResult.Success
                    } else {
                        DeleteResult.Error("Delete returned false")
                    }
                } catch (e: Exception) {
                    Log.e("GalleryRepository", "Permanent delete error: ${e.message}")
                    DeleteResult.Error(e.message ?: "Unknown error")
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ without full access: Use delete request
                Log.d("GalleryRepository", "Android 11+ without full access - showing dialog")
                try {
                    // createDeleteRequest deletes nothing itself; it builds a PendingIntent whose
                    // system dialog asks the user to confirm, and only launching its IntentSender
                    // carries the deletion out.
                    val pendingIntent = MediaStore.createDeleteRequest(
                        contentResolver,
                        listOf(photo.uri)
                    )
                    Log.d("GalleryRepository", "Delete request created")
                    DeleteResult.RequiresPermission(pendingIntent.intentSender)
                } catch (e: SecurityException) {
                    Log.d("GalleryRepository", "SecurityException: ${e.message}")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // A RecoverableSecurityException carries its own consent intent, which is
                        // returned the same way; any other SecurityException is rethrown past the
                        // sibling catch below to the outer catch, which reports it as Error.
                        val recoverableException = e as? RecoverableSecurityException
                        if (recoverableException != null) {
                            DeleteResult.RequiresPermission(
                                recoverableException.userAction.actionIntent.intentSender
                            )
                        } else {
                            throw e
                        }
                    } else {
                        throw e
                    }
                } catch (e: Exception) {
                    // Any non-security failure while building the request is reported with a
                    // prefixed message rather than the bare one.
                    Log.e("GalleryRepository", "Error creating delete request: ${e.message}", e)
                    DeleteResult.Error("Failed to create delete request: ${e.message}")
                }
            } else {
                // Android 10 and below: Try direct delete first
                try {
                    Log.d("GalleryRepository", "Attempting direct delete for: ${photo.name} (URI: ${photo.uri})")
                    
                    // The delete is tried first without a dialog; the user is asked only if the
                    // provider refuses with a SecurityException.
                    val rowsDeleted = contentResolver.delete(photo.uri, null, null)
                    
                    if (rowsDeleted > 0) {
                        Log.d("GalleryRepository", "Successfully deleted photo: ${photo.name}, rows: $rowsDeleted")
                        DeleteResult.Success
                    } else {
                        Log.e("GalleryRepository", "Delete returned 0 rows for: ${photo.name}")
                        DeleteResult.Error("No photo was deleted")
                    }
                } catch (e: SecurityException) {
                    Log.d("GalleryRepository", "SecurityException caught: ${e.message}")
                    
                    // Check if we can handle this exception
                    val recoverableException = e as? RecoverableSecurityException
                    // The exception's action intent asks the user to allow the change; approving
                    // it grants access but deletes nothing, since this call has already returned.
                    if (recoverableException != null) {
                        Log.d("GalleryRepository", "Using RecoverableSecurityException for Android 10")
                        DeleteResult.RequiresPermission(
                            recoverableException.userAction.actionIntent.intentSender
                        )
                    } else {
                        throw e
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Catches the rethrown SecurityExceptions and any failure not handled inside a branch, so
        // an Exception never escapes to the caller.
        Log.e("GalleryRepository", "Exception in permanentlyDeletePhoto: ${e.message}", e)
        e.printStackTrace()
        DeleteResult.Error(e.message ?: "Unknown error occurred")
    }
}
