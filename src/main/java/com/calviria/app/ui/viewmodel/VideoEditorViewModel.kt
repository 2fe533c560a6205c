/*
 * Holds the editing choices for one loaded video as separate StateFlows that the UI observes and
 * sets, and on save turns them into a chain of VideoProcessor calls. loadVideo must run first,
 * because saveVideo and extractAudioToMp3 both report "No video loaded" while the edit state is
 * null. The setters never update VideoEditState; saveVideo reads the individual flows at the
 * moment it runs. isProcessing stays true while either coroutine runs and is cleared in its
 * finally block on every exit.
 */
package com.calviria.app.ui.viewmodel

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calviria.app.data.model.Photo
import com.calviria.app.data.model.VideoEditState
import com.calviria.app.data.model.VideoSpeed
import com.calviria.app.utils.VideoProcessor
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.properties.Delegates

class VideoEditorViewModel(
    application: Application
) : AndroidViewModel(application) {

    /**
     * Null until loadVideo runs; the save and extract paths read it only to reach the original
     * video's URI.
     */
    private val _videoEditState = MutableStateFlow<VideoEditState?>(null)
    val videoEditState: StateFlow<VideoEditState?> = _videoEditState.asStateFlow()

    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    /**
     * Milliseconds on the original video's timeline, not on any sped-up output. A value above 0 in
     * either trim flow makes saveVideo run the trim step.
     */
    private val _trimStartMs = MutableStateFlow(0L)
    val trimStartMs: StateFlow<Long> = _trimStartMs.asStateFlow()

    /**
     * An end of 0 is read by saveVideo as "until the end of the video".
     */
    private val _trimEndMs = MutableStateFlow(0L)
    val trimEndMs: StateFlow<Long> = _trimEndMs.asStateFlow()

    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    private val _speed = MutableStateFlow(VideoSpeed.NORMAL)
    val speed: StateFlow<VideoSpeed> = _speed.asStateFlow()

    /**
     * Degrees accumulated by rotate; any nonzero value makes saveVideo run the rotation step.
     */
    private val _rotation = MutableStateFlow(0f)
    val rotation: StateFlow<Float> = _rotation.asStateFlow()

    /**
     * addSplitPoint keeps this list sorted ascending with no duplicates; the times are on the
     * original's timeline.
     */
    private val _splitPoints = MutableStateFlow<List<Long>>(emptyList())
    val splitPoints: StateFlow<List<Long>> = _splitPoints.asStateFlow()

    fun loadVideo(video: Photo) {
        viewModelScope.launch {
            _videoEditState.value = VideoEditState(
                originalVideo = video,
                trimStartMs = 0L,
                trimEndMs = 0L,
                isMuted = false,
                speed = VideoSpeed.NORMAL,
                rotation = 0f
            )
            // Only the trim flows are reset here; mute, speed, rotation and split points keep
            // their values until resetEdits runs.
            _trimStartMs.value = 0L
            _trimEndMs.value = 0L
        }
    }

    /**
     * No clamping or ordering against the end is done, so the value reaches the trim step as
     * given, apart from the speed scaling.
     */
    fun setTrimStart(ms: Long) {
        _trimStartMs.value = ms
    }

    fun setTrimEnd(ms: Long) {
        _trimEndMs.value = ms
    }

    fun toggleMute() {
        _isMuted.value = !_isMuted.value
    }

    fun setSpeed(speed: VideoSpeed) {
        _speed.value = speed
    }

    fun rotate(degrees: Float) {
        // Kotlin's % keeps the sign of the left operand, so 270 + 180 gives 90 while 0 - 90 stays
        // -90.
        _rotation.value = (_rotation.value + degrees) % 360
    }

    fun addSplitPoint(timeMs: Long) {
        val currentPoints = _splitPoints.value.toMutableList()
        // A time that is already present is ignored, so the list stays free of duplicates and the
        // flow does not emit.
        if (!currentPoints.contains(timeMs)) {
            currentPoints.add(timeMs)
            // Sorting after each insert keeps the points ascending, whatever order the user adds
            // them in.
            currentPoints.sort()
            _splitPoints.value = currentPoints
        }
    }

    fun removeSplitPoint(timeMs: Long) {
        // If the time is absent, the filtered list equals the old one, and StateFlow skips the
        // emission.
        _splitPoints.value = _splitPoints.value.filter { it != timeMs }
    }

    fun clearSplitPoints() {
        _splitPoints.value = emptyList()
    }

    /**
     * The loaded video in videoEditState is left untouched, so a save straight after this reports
     * success without processing anything.
     */
    fun resetEdits() {
        _trimStartMs.value = 0L
        _trimEndMs.value = 0L
        _isMuted.value = false
        _speed.value = VideoSpeed.NORMAL
        _rotation.value = 0f
        _splitPoints.value = emptyList()
    }

    /**
     * Runs speed, rotation, mute, trim, then split, each step reading the output URI of the step
     * before it, so one Save leaves one video (or one per segment). The first failing step reports
     * through onError and stops the chain.
     */
    fun saveVideo(
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            // Set before the null check so that the early returns also pass through the finally
            // block that clears it.
            _isProcessing.value = true
            try {
                val state = _videoEditState.value
                if (state == null) {
                    onError("No video loaded")
                    return@launch
                }

                val context = getApplication<Application>().applicationContext
                val originalUri = state.originalVideo.uri

                // Check if any edits were made
                val hasTrim = _trimStartMs.value > 0 || _trimEndMs.value > 0
                val hasSplit = _splitPoints.value.isNotEmpty()
                val hasMute = _isMuted.value
                val hasSpeedChange = _speed.value != VideoSpeed.NORMAL
                val hasRotation = _rotation.value != 0f

                // With no edits at all, success is reported and no file is written.
                if (!hasTrim && !hasSplit && !hasMute && !hasSpeedChange && !hasRotation) {
                    // No edits made
                    onSuccess()
                    return@launch
                }

                // Every applied step replaces this, so later steps never see the original file
                // once an earlier edit has run. The output it replaces, read by then, is deleted
                // from the media store; setting it back to the original deletes the last one, as
                // a split or a failing step does.
                var currentUri: Uri by Delegates.observable(originalUri) { _, old, _ ->
                    if (old != originalUri) context.contentResolver.delete(old, null, null)
                }

                // Apply speed change (if needed)
                if (hasSpeedChange) {
                    val speedResult = VideoProcessor.changeSpeed(
                        context = context,
                        inputUri = currentUri,
                        speed = _speed.value.value
                    )

                    if (speedResult.isSuccess) {
                        // At this point the previous value is still the original, so the observer
                        // deletes nothing.
                        currentUri = speedResult.getOrThrow()
                    } else {
                        onError("Failed to change video speed")
                        return@launch
                    }
                }

                // Apply rotation (if needed)
                if (_rotation.value != 0f) {
                    val rotateResult = VideoProcessor.rotateVideo(
                        context = context,
                        inputUri = currentUri,
                        rotationDegrees = _rotation.value
                    )

                    if (rotateResult.isSuccess) {
                        currentUri = rotateResult.getOrThrow()
                    } else {
                        // Setting the original back deletes the speed-changed output, if there is
                        // one, before the error is reported.
                        currentUri = originalUri
                        onError("Failed to rotate video")
                        return@launch
                    }
                }

                // Apply mute (if needed)
                if (hasMute) {
                    val muteResult = VideoProcessor.muteVideo(
                        context = context,
                        inputUri = currentUri
                    )

                    if (muteResult.isSuccess) {
                        currentUri = muteResult.getOrThrow()
                    } else {
                        // Resetting here deletes whichever intermediate output came last: the
                        // rotated file, or the sped-up one if no rotation ran.
                        currentUri = originalUri
                        onError("Failed to mute video")
                        return@launch
                    }
                }

                // Apply trim (if needed)
                if (hasTrim) {
                    // The times are on the original's timeline, which a speed change divides by the
                    // speed. An end of 0 means "until the end", so the duration is read from the
                    // current, possibly speed-changed, file rather than the original.
                    val endTimeMs = if (_trimEndMs.value > 0) (_trimEndMs.value / _speed.value.value).toLong() else {
                        // If no end time is set, use the video duration
                        VideoProcessor.getVideoDuration(context, currentUri)
                    }

                    // Example: with speed 2.0 and a trim from 4000 to 10000 ms, the call receives
                    // 2000 to 5000 on the sped-up file; toLong truncates any fraction.
                    val trimResult = VideoProcessor.trimVideo(
                        context = context,
                        inputUri = currentUri,
                        startTimeMs = (_trimStartMs.value / _speed.value.value).toLong(),
                        endTimeMs = endTimeMs
                    )

                    if (trimResult.isSuccess) {
                        currentUri = trimResult.getOrThrow()
                    } else {
                        // Deletes the last intermediate output; when trim was the first step
                        // applied, nothing is deleted.
                        currentUri = originalUri
                        onError("Failed to trim video")
                        return@launch
                    }
                }

                // Apply split (if needed)
                if (hasSplit) {
                    // Example: a point at 10000 with a trim start of 4000 and speed 2.0 becomes
                    // 3000, so points set before the trim start map to negative times.
                    val splitResult = VideoProcessor.splitVideo(
                        context = context,
                        inputUri = currentUri,
                        // Set on the original's timeline: moved to the trimmed, speed-changed file's
                        splitPoints = _splitPoints.value.map { ((it - _trimStartMs.value) / _speed.value.value).toLong() }
                    )
                    // This runs whether the split succeeded or failed, and deletes the last
                    // intermediate file once splitVideo has read it. Only the segments remain as
                    // output.
                    currentUri = originalUri

                    if (splitResult.isSuccess) {
                        val segments = splitResult.getOrThrow()
                        // An empty segment list is reported as a failure, even though splitVideo
                        // itself returned success.
                        if (segments.isNotEmpty()) {
                            onSuccess()
                        } else {
                            onError("Failed to split video")
                        }
                    } else {
                        onError("Failed to split video")
                    }
                } else {
                    // Without a split, the final processed file is kept because currentUri is
                    // never reset on this path.
                    onSuccess()
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // Exceptions that carry no message still give the caller a non-null string.
                onError(e.message ?: "Unknown error occurred")
            } finally {
                _isProcessing.value = false
            }
        }
    }

    /**
     * Reads the original URI, so none of the pending trim, speed, mute, rotation or split edits
     * affect the extracted audio.
     */
    fun extractAudioToMp3(
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            _isProcessing.value = true
            try {
                val state = _videoEditState.value
                if (state == null) {
                    onError("No video loaded")
                    return@launch
                }

                val context = getApplication<Application>().applicationContext
                val originalUri = state.originalVideo.uri

                val result = VideoProcessor.extractAudioToMp3(
                    context = context,
                    inputUri = originalUri
                )

                if (result.isSuccess) {
                    onSuccess()
                } else {
                    // The failure's own exception message is preferred, and the fixed text is used
                    // only when it has none.
                    onError(result.exceptionOrNull()?.message ?: "Failed to extract audio")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onError(e.message ?: "Unknown error occurred")
            } finally {
                _isProcessing.value = false
            }
        }
    }
}
