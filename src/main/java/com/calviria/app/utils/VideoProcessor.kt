package com.calviria.app.utils

import android.content.ContentValues
import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.nio.ByteBuffer

/**
 * Video edits without re-encoding: each edit copies the samples of the input's tracks through
 * MediaExtractor into a new MPEG-4 file written by MediaMuxer, then saves that file through the
 * media store (videos in Movies/CalviRia, audio in Music/CalviRia) and returns its URI, which the
 * next edit can read.
 */
object VideoProcessor {

    private const val MIN_SAMPLE_BUFFER_SIZE = 1 shl 20

    /** Rescales every presentation time by 1/[speed], so 2f plays twice as fast. */
    suspend fun changeSpeed(context: Context, inputUri: Uri, speed: Float): Result<Uri> = runCatching {
        require(speed > 0f) { "Speed must be positive" }
        saveVideo(context) { remux(context, inputUri, it, speed = speed) }
    }

    /** Adds [rotationDegrees] (a multiple of 90) to the video's orientation hint. */
    suspend fun rotateVideo(context: Context, inputUri: Uri, rotationDegrees: Float): Result<Uri> = runCatching {
        require(rotationDegrees % 90f == 0f) { "Rotation must be a multiple of 90 degrees" }
        saveVideo(context) { remux(context, inputUri, it, extraRotation = rotationDegrees.toInt()) }
    }

    /** Copies every track except the audio ones. */
    suspend fun muteVideo(context: Context, inputUri: Uri): Result<Uri> = runCatching {
        saveVideo(context) { remux(context, inputUri, it, keep = { mime -> !mime.startsWith("audio/") }) }
    }

    /**
     * Keeps the samples from [startTimeMs] (video from the sync frame at or before it, as a copy
     * cannot start between key frames) up to [endTimeMs], the first kept sample becoming time 0.
     */
    suspend fun trimVideo(context: Context, inputUri: Uri, startTimeMs: Long, endTimeMs: Long): Result<Uri> = runCatching {
        require(endTimeMs > startTimeMs) { "The end must come after the start" }
        saveVideo(context) { remux(context, inputUri, it, startUs = startTimeMs * 1000, endUs = endTimeMs * 1000) }
    }

    /** The longest track's duration in milliseconds, as the extractor reports it. */
    suspend fun getVideoDuration(context: Context, uri: Uri): Long = withContext(Dispatchers.IO) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            (0 until extractor.trackCount).maxOfOrNull { index ->
                val format = extractor.getTrackFormat(index)
                if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
            }?.div(1000) ?: 0L
        } finally {
            extractor.release()
        }
    }

    /** Writes one video per segment between consecutive [splitPoints] (and the start and end). */
    suspend fun splitVideo(context: Context, inputUri: Uri, splitPoints: List<Long>): Result<List<Uri>> = runCatching {
        val durationMs = getVideoDuration(context, inputUri)
        val bounds = (listOf(0L) + splitPoints.filter { it in 1 until durationMs }.sorted() + durationMs).distinct()
        bounds.zipWithNext().map { (start, end) ->
            saveVideo(context) { remux(context, inputUri, it, startUs = start * 1000, endUs = end * 1000) }
        }
    }

    /**
     * Copies the audio track out into Music/CalviRia as an MPEG-4 audio file. Android has no MP3
     * encoder, so the track keeps its own encoding; the name stays for the callers.
     */
    suspend fun extractAudioToMp3(context: Context, inputUri: Uri): Result<Uri> = runCatching {
        saveMedia(
            context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "AUDIO_${System.currentTimeMillis()}.m4a",
            "audio/mp4", Environment.DIRECTORY_MUSIC
        ) { remux(context, inputUri, it, keep = { mime -> mime.startsWith("audio/") }) }
    }

    private suspend fun saveVideo(context: Context, write: (File) -> Unit): Uri = saveMedia(
        context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VID_${System.currentTimeMillis()}.mp4",
        "video/mp4", Environment.DIRECTORY_MOVIES, write
    )

    /**
     * Lets [write] fill a temporary file, then inserts a pending media store row under
     * [directory]/CalviRia, copies the file into it and publishes it. A failed copy removes the row.
     */
    private suspend fun saveMedia(
        context: Context,
        collection: Uri,
        name: String,
        mimeType: String,
        directory: String,
        write: (File) -> Unit
    ): Uri = withContext(Dispatchers.IO) {
        val temp = File.createTempFile("edit", ".mp4", context.cacheDir)
        try {
            write(temp)
            val resolver = context.contentResolver
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/CalviRia")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }
            val uri = resolver.insert(collection, values) ?: error("The media store refused $name")
            try {
                resolver.openOutputStream(uri)!!.use { out -> temp.inputStream().use { it.copyTo(out) } }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                }
            } catch (e: Exception) {
                resolver.delete(uri, null, null)
                throw e
            }
            uri
        } finally {
            temp.delete()
        }
    }

    /**
     * Copies the samples of the tracks whose mime type passes [keep] from [inputUri] into [output],
     * one track after the other. Samples from the sync point at or before [startUs] up to [endUs]
     * are kept, shifted so the earliest kept sample is time 0, then divided by [speed]. The
     * orientation hint is the input video's rotation plus [extraRotation].
     */
    private fun remux(
        context: Context,
        inputUri: Uri,
        output: File,
        startUs: Long = 0L,
        endUs: Long = Long.MAX_VALUE,
        speed: Float = 1f,
        extraRotation: Int = 0,
        keep: (String) -> Boolean = { true }
    ) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, inputUri, null)
            val tracks = (0 until extractor.trackCount).filter {
                keep(extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty())
            }
            check(tracks.isNotEmpty()) { "No track to copy" }
            val formats = tracks.map { extractor.getTrackFormat(it) }
            val rotation = formats.firstOrNull { it.containsKey(MediaFormat.KEY_ROTATION) }
                ?.getInteger(MediaFormat.KEY_ROTATION) ?: 0
            val bufferSize = formats.maxOf {
                if (it.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) it.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 0
            }.coerceAtLeast(MIN_SAMPLE_BUFFER_SIZE)

            // The earliest kept sample of all tracks, so the tracks stay in step after the shift.
            val offsetUs = tracks.minOf { track ->
                extractor.selectTrack(track)
                extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                extractor.sampleTime.also { extractor.unselectTrack(track) }
            }.coerceAtLeast(0L)

            val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                muxer.setOrientationHint(((rotation + extraRotation) % 360 + 360) % 360)
                val muxerTracks = formats.map { muxer.addTrack(it) }
                muxer.start()
                val buffer = ByteBuffer.allocate(bufferSize)
                val info = MediaCodec.BufferInfo()
                var written = 0
                tracks.forEachIndexed { i, track ->
                    extractor.selectTrack(track)
                    extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                    while (true) {
                        val timeUs = extractor.sampleTime
                        if (timeUs < 0 || timeUs >= endUs) break
                        val size = extractor.readSampleData(buffer, 0)
                        if (size < 0) break
                        val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                            MediaCodec.BUFFER_FLAG_KEY_FRAME
                        } else 0
                        info.set(0, size, ((timeUs - offsetUs) / speed).toLong(), flags)
                        muxer.writeSampleData(muxerTracks[i], buffer, info)
                        written++
                        extractor.advance()
                    }
                    extractor.unselectTrack(track)
                }
                check(written > 0) { "No samples in the chosen range" }
                muxer.stop()
            } finally {
                // Releasing a started muxer stops it, which throws when nothing was written; the
                // failure that got here is the one to report.
                runCatching { muxer.release() }
            }
        } finally {
            extractor.release()
        }
    }
}
