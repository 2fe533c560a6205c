/*
 * Shows the editing panel for the selected tab and connects each panel's callbacks to the view
 * model. The states are passed in and read only inside invoke. A composition therefore subscribes
 * to the tab and to the values of the panel it shows. Changing another panel's value does not
 * invalidate this one, while changing the tab swaps the whole panel.
 */
package com.calviria.app.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.calviria.app.data.model.FilterType
import com.calviria.app.ui.viewmodel.EditorViewModel

internal class EditorTabContent(
    private val viewModel: EditorViewModel,
    private val selectedTab: MutableState<EditorTab>,
    private val brightness: State<Float>,
    private val contrast: State<Float>,
    private val saturation: State<Float>,
    private val pop: State<Float>,
    private val sharpen: State<Float>,
    private val denoise: State<Float>,
    private val filter: State<FilterType>,
    private val rotation: State<Float>
) {
    @Composable
    operator fun invoke() {
        // Reading the tab's value here makes the shown panel change whenever any writer sets this
        // state.
        when (selectedTab.value) {
            EditorTab.ADJUSTMENTS -> AdjustmentsPanel(
                brightness = brightness.value,
                contrast = contrast.value,
                saturation = saturation.value,
                onBrightnessChange = remember(viewModel) { viewModel::adjustBrightness },
                onContrastChange = remember(viewModel) { viewModel::adjustContrast },
                onSaturationChange = remember(viewModel) { viewModel::adjustSaturation }
            )

            EditorTab.ENHANCE -> EnhancePanel(
                pop = pop.value,
                sharpen = sharpen.value,
                denoise = denoise.value,
                onPopChange = remember(viewModel) { viewModel::adjustPop },
                onSharpenChange = remember(viewModel) { viewModel::adjustSharpen },
                onDenoiseChange = remember(viewModel) { viewModel::adjustDenoise }
            )

            EditorTab.FILTERS -> FiltersPanel(
                selectedFilter = filter.value,
                onFilterSelect = remember(viewModel) { viewModel::applyFilter }
            )

            EditorTab.TRANSFORM -> TransformPanel(
                rotation = rotation.value,
                onRotate = remember(viewModel) { { viewModel.rotate(90f) } }
            )

            EditorTab.STICKERS_TEXT -> StickersTextPanel(
                onAddText = remember(viewModel) { viewModel::addTextOverlay },
                onAddSticker = remember(viewModel) { viewModel::addStickerOverlay }
            )
        }
    }
}
