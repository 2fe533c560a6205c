/*
 * Bundles a filter with the selection callback so a click handler that takes no arguments still
 * reports that filter.
 */
package com.calviria.app.ui.screen

import com.calviria.app.data.model.FilterType

internal class FilterSelectAction(
    private val onFilterSelect: (FilterType) -> Unit,
    private val filter: FilterType
) : () -> Unit {
    override fun invoke() {
        onFilterSelect(filter)
    }
}
