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
        // Each state is read only inside its own branch, so a change to another tab's value does
        // not recompose the panel on screen.
        when (selectedTab.value) {
            VideoEditorTab.TRIM -> {
                val start = trimStartMs.value
                val end = trimEndMs.value
                TrimPanel(
                    trimStartMs = start,
                    trimEndMs = end,
                    onSetStart = { viewModel.setTrimStart(it) },
                    onSetEnd = { viewModel.setTrimEnd(it) }
                )
            }
            VideoEditorTab.SPLIT -> {
                val points = splitPoints.value
                // The player position is not Compose state, so this is sampled only when the panel
                // recomposes, not as playback advances.
                val currentPos = exoPlayer.currentPosition
                SplitPanel(
                    splitPoints = points,
                    currentPositionMs = currentPos,
                    onAddSplitPoint = { viewModel.addSplitPoint(it) },
                    onRemoveSplitPoint = { viewModel.removeSplitPoint(it) },
                    onClearAll = { viewModel.clearSplitPoints() }
                )
            }
            VideoEditorTab.AUDIO -> {
                val muted = isMuted.value
                AudioPanel(
                    isMuted = muted,
                    onToggleMute = { viewModel.toggleMute() }
                )
            }
            VideoEditorTab.SPEED -> {
                val currentSpeed = speed.value
                SpeedPanel(
                    currentSpeed = currentSpeed,
                    onSetSpeed = { viewModel.setSpeed(it) }
                )
            }
            VideoEditorTab.ROTATE -> {
                val rot = rotation.value
                // Every tap asks for the same fixed 90-degree step; the panel only displays the
                // resulting rotation.
                RotatePanel(
                    rotation = rot,
                    onRotate = { viewModel.rotate(90f) }
                )
            }
        }
    }
}
