/*
 * Routes the selected editor tab to one of five panels, feeding each panel values read from the
 * given State holders and wiring its callbacks to view model methods. Because Content reads those
 * States, Compose recomposes the panel when the view model changes them, and edits flow back only
 * through the view model.
 */
package com.calviria.app.ui.screen

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer
import com.calviria.app.data.model.VideoSpeed
import com.calviria.app.ui.viewmodel.VideoEditorViewModel

// Shows the editing panel that belongs to the selected tab
class VideoEditorTabContent(
    private val viewModel: VideoEditorViewModel,
    private val exoPlayer: ExoPlayer,
    private val selectedTab: MutableState<VideoEditorTab>,
    private val trimStartMs: State<Long>,
    private val trimEndMs: State<Long>,
    private val splitPoints: State<List<Long>>,
    private val isMuted: State<Boolean>,
    private val speed: State<VideoSpeed>,
    private val rotation: State<Float>
) {
    @Composable
    fun Content() {
        // Reading selectedTab.value here subscribes Content to tab changes, so a new tab swaps the
        // panel on the next recomposition.
        when (selectedTab.value) {
            VideoEditorTab.TRIM -> {
                TrimPanel(
                    trimStartMs = trimStartMs.value,
                    trimEndMs = trimEndMs.value,
                    onSetStart = { viewModel.setTrimStart(it) },
                    onSetEnd = { viewModel.setTrimEnd(it) }
                )
            }
            VideoEditorTab.SPLIT -> {
                // The player position is read once per composition and is not Compose state, so
                // moving the playhead alone does not refresh it.
                SplitPanel(
                    splitPoints = splitPoints.value,
                    currentPositionMs = exoPlayer.currentPosition,
                    onAddSplitPoint = { viewModel.addSplitPoint(it) },
                    onRemoveSplitPoint = { viewModel.removeSplitPoint(it) },
                    onClearAll = { viewModel.clearSplitPoints() }
                )
            }
            VideoEditorTab.AUDIO -> {
                AudioPanel(
                    isMuted = isMuted.value,
                    onToggleMute = { viewModel.toggleMute() }
                )
            }
            VideoEditorTab.SPEED -> {
                SpeedPanel(
                    currentSpeed = speed.value,
                    onSetSpeed = { viewModel.setSpeed(it) }
                )
            }
            // Each rotate action sends a fixed 90-degree step, whatever the panel passes.
            VideoEditorTab.ROTATE -> {
                RotatePanel(
                    rotation = rotation.value,
                    onRotate = { viewModel.rotate(90f) }
                )
            }
        }
    }
}
