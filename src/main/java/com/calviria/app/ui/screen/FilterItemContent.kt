/*
 * Renders one filter chip for a lazy-list index, marks it selected when its filter equals the
 * selected one, and reports taps with that filter.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calviria.app.data.model.FilterType

internal class FilterItemContent(
    private val items: Array<Any?>,
    private val selectedFilter: FilterType,
    private val onFilterSelect: (FilterType) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast expects every entry of items to be a FilterType. Any other entry throws
        // ClassCastException.
        val filter = items[index] as FilterType
        FilterChip(
            filter = filter,
            selected = filter == selectedFilter,
            onClick = remember(onFilterSelect, filter) {
                FilterSelectAction(
                    onFilterSelect = onFilterSelect,
                    filter = filter
                )
            }
        )
    }
}
