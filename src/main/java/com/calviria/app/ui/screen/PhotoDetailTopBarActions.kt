/*
 * Builds the action buttons for a photo detail top bar, drawn into a Compose row through this
 * class's RowScope invoke. The constructor holds the shown photo, its callbacks and two
 * MutableState flags. Most buttons only set a flag or pass the photo to a callback, so the caller
 * owns the EXIF and menu state and does the actual work. A nullable callback that is null hides
 * its button. The only action carried out here is setting the wallpaper.
 */
package com.calviria.app.ui.screen

import android.app.WallpaperManager
import android.content.Context
import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import java.io.IOException
import com.calviria.app.data.model.Photo

class PhotoDetailTopBarActions(
    private val onFavoriteClick: ((Photo) -> Unit)?,
    private val context: Context,
    private val currentPhoto: Photo,
    private val onEditClick: (Photo) -> Unit,
    private val onVideoEditClick: ((Photo) -> Unit)?,
    private val showExifData: MutableState<Boolean>,
    private val showMoreMenu: MutableState<Boolean>,
    private val onHideClick: ((Photo) -> Unit)?,
    private val onDeleteClick: (Photo) -> Unit
) {
    
    /**
     * Needs a RowScope receiver, so it can only be called from inside a Row's content.
     */
    @Composable
    operator fun RowScope.invoke() {
        // Favorite button
        onFavoriteClick?.let { favoriteClick ->
            IconButton(onClick = { favoriteClick(currentPhoto) }) {
                FavoriteIcon(currentPhoto)
            }
        }
        
        // Share button
        IconButton(onClick = { sharePhoto(context, currentPhoto) }) {
            ShareIcon()
        }
        
        // EXIF data button
        IconButton(onClick = { showExifData.value = true }) {
            ExifIcon()
        }

        // Edit button (images only)
        if (currentPhoto.mimeType.startsWith("image/")) {
            IconButton(onClick = { onEditClick(currentPhoto) }) {
                EditIcon()
            }
        }

        // Edit button (videos only)
        if (currentPhoto.mimeType.startsWith("video/")) {
            onVideoEditClick?.let { videoEditClick ->
                IconButton(onClick = { videoEditClick(currentPhoto) }) {
                    VideoEditIcon()
                }
            }
        }
        
        // More menu button (with Box wrapper for dropdown positioning)
        Box(contentAlignment = Alignment.TopStart) {
            // The Box gives the menu the button as its anchor; the menu opens when showMoreMenu
            // becomes true.
            IconButton(onClick = { showMoreMenu.value = true }) {
                MoreIcon()
            }
            
            DropdownMenu(
                expanded = showMoreMenu.value,
                onDismissRequest = { showMoreMenu.value = false }
            ) {
                // When onHideClick is null there is no hide item; otherwise the callback runs
                // before the menu closes.
                onHideClick?.let { hideClick ->
                    DropdownMenuItem(
                        text = { HideMenuItemText(currentPhoto) },
                        onClick = {
                            hideClick(currentPhoto)
                            showMoreMenu.value = false
                        },
                        leadingIcon = { HideMenuItemIcon(currentPhoto) }
                    )
                }
                
                DropdownMenuItem(
                    text = { WallpaperMenuItemText() },
                    onClick = {
                        showMoreMenu.value = false
                        val wallpaperManager = WallpaperManager.getInstance(context)
                        try {
                            // Yields null if the stream cannot be opened or BitmapFactory cannot
                            // decode it; use closes the stream either way.
                            val bitmap = context.contentResolver.openInputStream(currentPhoto.uri)?.use { BitmapFactory.decodeStream(it) }
                            // Turns a null bitmap into an IOException so the catch below handles
                            // it like a setBitmap failure.
                            wallpaperManager.setBitmap(bitmap ?: throw IOException("Unreadable photo"))
                            Toast.makeText(context, "Wallpaper set successfully!", Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            // Catches every exception and shows one generic message, so the cause
                            // is not reported.
                            Toast.makeText(context, "Failed to set wallpaper", Toast.LENGTH_SHORT).show()
                        }
                    },
                    leadingIcon = { WallpaperMenuItemIcon() }
                )
                
                DropdownMenuItem(
                    text = { DeleteMenuItemText() },
                    onClick = {
                        onDeleteClick(currentPhoto)
                        showMoreMenu.value = false
                    },
                    leadingIcon = { DeleteMenuItemIcon() }
                )
            }
        }
    }
}
