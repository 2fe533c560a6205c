/*
 * Runs one pinch-zoom and pan gesture, from the first touch until every pointer is lifted. It
 * writes the result into scale and offset state that the caller owns. Events change that state
 * only when the view is already zoomed or more than one pointer is down.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.positionChanged

suspend fun AwaitPointerEventScope.handleZoomGesture(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    // Because requireUnconsumed is false, the gesture starts even when another handler has already
    // consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    var event: PointerEvent = awaitPointerEvent()
    while (true) {
        val zoom = event.calculateZoom()
        val pan = event.calculatePan()
        // Transform only while zoomed in or with several pointers; otherwise leave the events unconsumed.
        if (scale.floatValue > 1f || event.changes.size > 1) {
            // Scale stays within 1 to 4; for example, 3.5 × 1.5 = 5.25 is clamped to 4.
            scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 4f)
            if (scale.floatValue > 1f) {
                // The pan is multiplied by the current scale, so at scale 2 a 10px drag moves the
                // offset by 20px.
                offset.value = offset.value + (pan * scale.floatValue)
            } else {
                // When the scale is back at 1, the offset is reset to zero so the image returns to
                // its unpanned position.
                offset.value = Offset.Zero
            }
            for (change in event.changes) {
                if (change.positionChanged()) {
                    change.consume()
                }
            }
        }
        // The loop returns once no pointer is pressed, which ends this gesture.
        if (event.changes.none { it.pressed }) {
            return
        } else {
            event = awaitPointerEvent()
        }
    }
}
