/*
 * Releases the wrapped ExoPlayer when Compose disposes the effect that returned this result.
 */
package com.calviria.app.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposer(private val exoPlayer: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.release()
    }
}
