package com.calviria.app.ui.screen

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import com.calviria.app.data.model.Photo

/**
 * The whole photo, fitted to the box; a pinch zooms it (1x to 4x) and a drag pans it while zoomed.
 * At 1x single-finger drags are left to the parent, so a pager still swipes.
 */
@Composable
fun ZoomableImage(photo: Photo, modifier: Modifier = Modifier) {
    val scale = remember(photo.id) { mutableFloatStateOf(1f) }
    val offset = remember(photo.id) { mutableStateOf(Offset.Zero) }
    Box(
        modifier = modifier
            .clipToBounds()
            .pointerInput(photo.id) { awaitEachGesture { handleZoomGesture(scale, offset) } },
        contentAlignment = Alignment.Center
    ) {
        PhotoImage(
            photo = photo,
            modifier = Modifier.fillMaxSize().graphicsLayer {
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offset.value.x
                translationY = offset.value.y
            },
            maxSize = 2048,
            contentScale = ContentScale.Fit
        )
    }
}
