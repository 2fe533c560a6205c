/*
 * Draws the duplicate group at an index, passing the current selection and callbacks that forward
 * toggles and delete actions to the view model.
 */
package com.calviria.app.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.calviria.app.ui.viewmodel.DuplicateFinderViewModel
import com.calviria.app.util.DuplicateDetector

internal class ItemContent(
    private val items: List<DuplicateDetector.DuplicateGroup>,
    private val viewModel: DuplicateFinderViewModel,
    private val selectedPhotosState: State<Set<String>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // Reading value here recomposes this item when the selection changes.
        val selectedPhotos = selectedPhotosState.value

        // Kept across recompositions while viewModel stays the same instance.
        val onToggleSelection = remember(viewModel) {
            { photo: String -> viewModel.togglePhotoSelection(photo) }
        }
        // Keyed on group too, so the callback deletes the group now shown at this index.
        val onApplyAction = remember(viewModel, group) {
            { viewModel.applyDeleteAction(group) }
        }

        DuplicateGroupItem(
            group = group,
            selectedPhotos = selectedPhotos,
            onToggleSelection = onToggleSelection,
            onApplyAction = onApplyAction
        )
    }
}
