/*
 * Renders one row of the interval picker for a lazy list's items() call. The caller passes an
 * index into the intervals list, and that entry's pair supplies the minute value and the row's
 * label. The radio button is checked when the saved interval equals that value. A click anywhere
 * on the row stores the value through the view model and closes the interval dialog.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calviria.app.data.preferences.WallpaperSettings
import com.calviria.app.ui.viewmodel.WallpaperViewModel

/**
 * A LazyItemScope composable that renders a single item in the interval selection list.
 * This is used inside an `items()` call from a LazyListScope,
 * and receives the index of the item it needs to render.
 */
internal class IntervalItem(
    private val intervals: List<Pair<Long, String>>,
    private val viewModel: WallpaperViewModel,
    private val showIntervalDialog: MutableState<Boolean>,
    private val settings: State<WallpaperSettings?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within the bounds of intervals, or the lookup throws. For an entry
        // (60, label), minutes becomes 60.
        val (minutes, label) = intervals[index]

        // Also keyed on minutes, so a row that is reused for a different entry gets a lambda that
        // sets its own value rather than a stale one.
        val onItemClicked = remember(viewModel, minutes) {
            {
                viewModel.setInterval(minutes)
                showIntervalDialog.value = false
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onItemClicked)
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            RadioButton(
                selected = settings.value?.intervalMinutes == minutes,
                onClick = null // The row's clickable handles the action
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(label)
        }
    }
}
