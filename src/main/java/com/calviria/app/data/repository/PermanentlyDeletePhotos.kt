/*
 * Permanently removes a mixed list of photos and returns one DeleteResult for the whole batch.
 * Photos are split by isHidden: vault files are deleted at once, and the rest go through
 * MediaStore according to the SDK level. On Android 11+ the reachable uris are bundled into one
 * createDeleteRequest, so the result is RequiresPermission and deletion waits for the caller to
 * launch the IntentSender; on Android 10 and below each uri is deleted directly. Vault deletions
 * happen before the MediaStore step and stay done even if that step fails.
 */
package com.calviria.app.data.repository

import android.app.RecoverableSecurityException
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import com.calviria.app.data.model.Photo
import java.io.File

suspend fun GalleryRepository.permanentlyDeletePhotos(photos: List<Photo>): DeleteResult {
    return try {
        // An empty list leaves both groups empty and returns Success without touching anything.
        val hiddenPhotos = photos.filter { it.isHidden }
        val mediaStorePhotos = photos.filter { !it.isHidden }
        
        // Delete hidden photos directly from filesDir/vault
        hiddenPhotos.forEach { photo ->
            val hiddenFile = File(File(context.filesDir, "vault"), photo.name)
            // The Boolean is only logged, so a vault file that fails to delete does not change the
            // batch result.
            val deleted = hiddenFile.delete()
            Log.d("GalleryRepository", "Deleted hidden photo: ${photo.name}, result: $deleted")
        }
        
        // For MediaStore photos, batch delete
        if (mediaStorePhotos.isEmpty()) {
            Log.d("GalleryRepository", "Batch delete: all were hidden photos")
            DeleteResult.Success
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+: Use createDeleteRequest
            Log.d("GalleryRepository", "Android 11+ (SDK ${Build.VERSION.SDK_INT}): Using createDeleteRequest for ${mediaStorePhotos.size} photos")
            
            try {
                // Verify all URIs are accessible before passing to createDeleteRequest
                val validUris = mediaStorePhotos.filter { photo ->
                    try {
                        // Opening and closing a stream probes each uri, and a uri that throws is
                        // dropped; a null stream still counts as accessible. With three photos
                        // where one throws, createDeleteRequest receives two uris.
                        contentResolver.openInputStream(photo.uri)?.close()
                        true
                    } catch (e: Exception) {
                        Log.w("GalleryRepository", "Photo file not accessible: ${photo.uri}")
                        false
                    }
                }.map { it.uri }
                
                if (validUris.isEmpty()) {
                    Log.d("GalleryRepository", "No valid photos to delete")
                    // This returns from the whole function, not just the try, because no uri is
                    // left to ask the user about.
                    return DeleteResult.Success
                }
                
                Log.d("GalleryRepository", "Batch delete: ${validUris.size} valid photos out of ${mediaStorePhotos.size}")
                val pendingIntent = MediaStore.createDeleteRequest(
                    contentResolver,
                    validUris
                )
                DeleteResult.RequiresPermission(pendingIntent.intentSender)
            } catch (e: SecurityException) {
                Log.d("GalleryRepository", "SecurityException in batch createDeleteRequest: ${e.message}")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // A recoverable exception's own consent intent is returned instead; other
                    // SecurityExceptions are rethrown to the outer catch, not the sibling catch
                    // below.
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
                Log.e("GalleryRepository", "Error creating batch delete request: ${e.message}", e)
                DeleteResult.Error("Failed to create delete request: ${e.message}")
            }
        } else {
            // Android 10 and below: Try direct delete for batch
            try {
                // Rows are summed across the loop, and a uri that matches no row adds nothing.
                var totalDeleted = 0
                mediaStorePhotos.forEach { photo ->
                    val rowsDeleted = contentResolver.delete(photo.uri, null, null)
                    if (rowsDeleted > 0) {
                        totalDeleted += rowsDeleted
                    }
                }
                
                // Success needs only one deleted row, so with three photos where one is deleted
                // and two return 0, the result is still Success.
                if (totalDeleted > 0) {
                    Log.d("GalleryRepository", "Batch delete: successfully deleted $totalDeleted photos")
                    DeleteResult.Success
                } else {
                    Log.e("GalleryRepository", "Batch delete: no photos were deleted")
                    DeleteResult.Error("No photos were deleted")
                }
            } catch (e: SecurityException) {
                // A SecurityException ends the loop, so photos earlier in the list stay deleted
                // and later ones are not tried; the returned intent comes from the exception
                // raised for the failing uri.
                Log.d("GalleryRepository", "Batch delete: SecurityException caught on Android 10")
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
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
            }
        }
    } catch (e: Exception) {
        // Turns any rethrown or unexpected exception into Error, so an Exception never escapes to
        // the caller.
        Log.e("GalleryRepository", "Exception in permanentlyDeletePhotos: ${e.message}", e)
        e.printStackTrace()
        DeleteResult.Error(e.message ?: "Unknown error occurred")
    }
}
