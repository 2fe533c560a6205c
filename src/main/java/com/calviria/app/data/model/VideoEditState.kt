/*
 * Groups the edit settings for one source video: trim window, mute, playback speed, rotation and
 * filter.
 */
package com.calviria.app.data.model

data class VideoEditState(
    val originalVideo: Photo,
    val trimStartMs: Long = 0L,
    val trimEndMs: Long = 0L,
    val isMuted: Boolean = false,
    val speed: VideoSpeed = VideoSpeed.NORMAL,
    val rotation: Float = 0f,
    val filter: FilterType = FilterType.NONE
)
