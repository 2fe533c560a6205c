package com.calviria.app.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

/**
 * Resultado del DisposableEffect del reproductor de video: al desechar, retira el observador
 * de ciclo de vida de [lifecycleOwner] y libera [exoPlayer].
 */
class VideoPlayerDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val exoPlayer: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        // Remove the observer before releasing, so no later lifecycle event reaches it once the
        // player is gone.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // A released ExoPlayer cannot be reused; playing again needs a new instance.
        exoPlayer.release()
    }
}
