package com.calviria.app.data.repository

import android.app.RecoverableSecurityException
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import com.calviria.app.data.model.Photo

import java.io.File

private const val TAG = "GalleryRepository"

/**
 * Copies the photo into vault, then removes the original. Returns Success whenever a vault copy
 * exists, even if the original stays in place.
 */
internal suspend fun GalleryRepository.hidePhotoInVault(photo: Photo): HideResult {
        return try {
            Log.d(TAG, "Hiding photo: ${photo.name}")

            // Step 1: Copy to vault (backup)
            val vaultDir = File(context.filesDir, "vault")
            if (!vaultDir.exists()) vaultDir.mkdirs()

            // Keyed by display name. An existing non-empty file with this name is reused only when it
            // holds this photo's bytes; another photo's copy keeps its name and this one takes "name (n)".
            val vaultFile = vaultFileFor(photo)

            try {
                // A repeat call, for example after a declined dialog, reuses the earlier copy
                // instead of copying again.
                if (!vaultFile.exists() || vaultFile.length() == 0L) {
                    contentResolver.openInputStream(photo.uri)?.use { input ->
                        vaultFile.outputStream().use { out -> input.copyTo(out) }
                    } ?: return HideResult.Error("Failed to copy file")
                    Log.d(TAG, "Photo backed up to vault: ${vaultFile.name}")
                }
            } catch (e: Exception) {
                // A copy cut short is no backup: it is dropped and the original left in place.
                vaultFile.delete()
                return HideResult.Error("Failed to copy file: ${e.message}")
            }


            // Step 2: Delete original
            val hasFullAccess = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Only API 30+ can report full access; lower versions take the else branches.
                Environment.isExternalStorageManager()
            } else false

            if (hasFullAccess) {
                // Full access: direct delete, no popup
                Log.d(TAG, "Hide: Full storage access - direct delete")
                try {
                    val deleted = contentResolver.delete(photo.uri, null, null) > 0
                    if (deleted) {
                        Log.d(TAG, "? Hidden successfully - no popup!")
                        HideResult.Success
                    } else {
                        Log.w(TAG, "Delete returned false, but vault copy exists")
                        HideResult.Success // Still success because copy exists
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Direct delete error: ${e.message}")
                    // Even if delete fails, vault copy exists
                    HideResult.Success
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // No permission: Show popup
                try {
                    // The photo must be readable before a delete request is made
                    contentResolver.openInputStream(photo.uri)?.use {
                        // Just test if we can read
                    }
                } catch (e: Exception) {
                    // Not readable: just keep the vault copy
                    return HideResult.Success
                }

                // Nothing is deleted until the user confirms the dialog launched from this intent
                // sender.
                try {
                    Log.d(TAG, "Hide: No full access - showing dialog")
                    val pendingIntent = MediaStore.createDeleteRequest(
                        contentResolver,
                        listOf(photo.uri)
                    )
                    HideResult.RequiresPermission(pendingIntent.intentSender)
                } catch (e: Exception) {
                    // If the request fails, just keep the vault copy
                    e.printStackTrace()
                    // The original stays, but the vault copy counts as hidden.
                    HideResult.Success
                }
            } else {
                // Android 10 and below: Normal delete
                try {
                    val deleted = contentResolver.delete(photo.uri, null, null) > 0
                    if (deleted) {
                        HideResult.Success
                    } else {
                        // The vault copy exists either way
                        HideResult.Success
                    }
                } catch (e: RecoverableSecurityException) {
                    // On API 29, deleting another app's media throws this. The vault copy is kept
                    // while the user is asked.
                    HideResult.RequiresPermission(e.userAction.actionIntent.intentSender)
                } catch (e: Exception) {
                    e.printStackTrace()
                    HideResult.Success
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Failures outside the inner blocks return Error even if a vault copy was written.
            HideResult.Error(e.message ?: "Unknown error")
        }
    }
