/*
 * Supplies the top bar's action buttons as a composable that receives the row scope but does not
 * use it. Only in selection mode does it draw share, hide and delete buttons, each handing its
 * action on the selection to the view model. Outside selection mode the row gets no actions.
 */
package com.calviria.app.ui.screen

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.calviria.app.ui.viewmodel.GalleryViewModel

internal class GalleryTopBarActions(
    private val viewModel: GalleryViewModel,
    private val context: Context,
    private val isSelectionMode: State<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        if (readIsSelectionMode(isSelectionMode)) {
                // Sharing is the only action that needs the Context captured at construction.
                IconButton(onClick = { viewModel.shareSelectedPhotos(context) }) {
                    Icon(Icons.Default.Share, "Share selected")
                }
                IconButton(onClick = { viewModel.hideSelectedPhotos() }) {
                    Icon(Icons.Default.Lock, "Hide selected")
                }
                IconButton(onClick = { viewModel.deleteSelectedPhotos() }) {
                    Icon(Icons.Default.Delete, "Delete selected", tint = Color.Red)
                }
        }
    }
}
