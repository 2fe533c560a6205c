/*
 * Returns the lambda a pager calls to draw each page. Each page index picks a photo from the list,
 * which is drawn full-size by ZoomableImage. Video items also get a dimmed overlay with a centred
 * play button that passes that photo to onPlayClick.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.calviria.app.data.model.Photo

/**
 * Builds the pager's page lambda. A page past the end of photos (a list that is changing) shows nothing.
 */
fun PhotoPageContent(
    photos: List<Photo>,
    onPlayClick: ((Photo) -> Unit)?,
): @Composable PagerScope.(Int) -> Unit = page@{ page ->
    val photo = photos.getOrNull(page) ?: return@page
    // Box stacks its children, so the overlay declared after the image draws on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        ZoomableImage(
            photo = photo,
            modifier = Modifier.fillMaxSize(),
        )
        // Videos are recognised only by a "video/" MIME prefix, and any other item shows the bare
        // image.
        if (photo.mimeType.startsWith("video/")) {
            // A 20% black scrim over the whole page dims the image behind the button.
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center,
            ) {
                // If onPlayClick is null, the button still appears but a tap does nothing.
                IconButton(
                    onClick = { onPlayClick?.invoke(photo) },
                    modifier =
                        Modifier.size(80.dp).background(
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                            CircleShape,
                        ),
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Play",
                    )
                }
            }
        }
    }
}
