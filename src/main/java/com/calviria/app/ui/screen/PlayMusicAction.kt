/*
 * Wraps a play request for one track in a no-argument callback, so it can be passed straight to a
 * click handler.
 */
package com.calviria.app.ui.screen

import com.calviria.app.data.model.Music
import com.calviria.app.ui.viewmodel.SimpleMusicPlayerViewModel

internal fun playMusicAction(
    viewModel: SimpleMusicPlayerViewModel,
    music: Music
): () -> Unit = {
    viewModel.playMusic(music)
}
