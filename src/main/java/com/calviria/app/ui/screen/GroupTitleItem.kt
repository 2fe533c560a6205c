/*
 * Draws a photo group's title as a bold, headline-sized text row in a lazy staggered grid item,
 * coloured with the theme's onBackground colour.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.calviria.app.data.model.PhotoGroup

internal class GroupTitleItem(
    private val group: PhotoGroup
) {
    @Composable
    operator fun invoke(
        scope: LazyStaggeredGridItemScope
    ) {
        // The 24dp top padding, twice the 12dp bottom gap, puts more space above each title than
        // between it and its own photos.
        Text(
            text = group.title,
            modifier = Modifier.padding(start = 16.dp, top = 24.dp, bottom = 12.dp),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground
        )
    }
}
