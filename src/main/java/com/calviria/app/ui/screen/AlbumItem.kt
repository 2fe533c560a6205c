/*
 * Bundles two integer resource ids, an icon with its tint color, and a click callback into one
 * value.
 */
package com.calviria.app.ui.screen

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class AlbumItem(
    val titleRes: Int,
    val subtitleRes: Int,
    val icon: ImageVector,
    val iconColor: Color,
    val onClick: () -> Unit,
)
