package com.calviria.app.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calviria.app.ui.viewmodel.WallpaperViewModel

/**
 * A LazyItemScope composable that renders the "Set Wallpaper Now" button item.
 * This object is initialized with all the necessary context (like the ViewModel)
 * and encapsulates the rendering logic for the button item.
 */
internal class WallpaperNowItem(
    private val viewModel: WallpaperViewModel
) {
    /**
     * Extension on LazyItemScope, so it can only be invoked from inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Every tap calls setWallpaperNow directly; the button keeps no state of its own.
            Button(onClick = { viewModel.setWallpaperNow() }) {
                Text("Set Wallpaper Now")
            }
        }
    }
}
