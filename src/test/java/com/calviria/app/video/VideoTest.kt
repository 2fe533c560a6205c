package com.calviria.app.video

import android.app.Application
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.calviria.app.data.model.Photo
import com.calviria.app.data.model.VideoSpeed
import com.calviria.app.ui.viewmodel.VideoEditorViewModel
import com.calviria.app.utils.VideoProcessor
import com.calviria.host.Driver
import java.io.File
import java.nio.ByteBuffer
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoTest {
    @get:Rule
    val app = Driver()

    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    private val saved get() = File(app.media, "Movies/CalviRia").listFiles().orEmpty().toList()

    @Test
    fun trimAndMuteTheSampleVideoThroughTheStart() {
        app.launch(onboarded = true)
        app.click("Albums")
        app.click("Videos")
        app.click("Video")
        app.click("Edit video")
        app.click("Start +1s")
        app.click("Audio")
        app.click("Mute audio")
        app.click("Save")
        app.waitUntil(30_000) { app.lastToast() != null }
        assertEquals("Video saved to Movies/CalviRia", app.lastToast())
        assertEquals(listOf(setOf("video/avc")), saved.map { samples(Uri.fromFile(it)).keys })
    }

    @Test
    fun trimKeepsSamplesFromTheSyncFrameBeforeStartUntilEnd() = runBlocking {
        val out = samples(VideoProcessor.trimVideo(context, clip(), 1500, 3000).getOrThrow())
        // Video from the sync frame at 1 s (10 fps), audio from 1.5 s (20 per s), both shifted by 1 s
        assertEquals(List(20) { it * 100_000L }, out["video/avc"])
        assertEquals(List(30) { 500_000L + it * 50_000L }, out["audio/mp4a-latm"])
    }

    @Test
    fun splitWritesOneFilePerSegment() = runBlocking {
        val parts = VideoProcessor.splitVideo(context, clip(), listOf(1000L, 2500L)).getOrThrow()
        // Each part starts at the sync frame (each second) at or before its split point
        assertEquals(listOf(10, 15, 20), parts.map { samples(it).getValue("video/avc").size })
        assertEquals(3, saved.size)
    }

    @Test
    fun muteDropsTheAudioTrackAndSpeedScalesTimes() = runBlocking {
        assertEquals(setOf("video/avc"), samples(VideoProcessor.muteVideo(context, clip()).getOrThrow()).keys)
        val fast = samples(VideoProcessor.changeSpeed(context, clip(), 2f).getOrThrow())
        assertEquals(List(40) { it * 50_000L }, fast["video/avc"])
    }

    @Test
    fun saveVideoRunsSpeedBeforeTrimAndKeepsOnlyTheSegments() {
        val model = VideoEditorViewModel(context)
        model.loadVideo(video(clip()))
        model.setSpeed(VideoSpeed.FAST_2X)
        model.setTrimStart(1000)
        model.setTrimEnd(3800)
        model.addSplitPoint(3000)
        assertEquals("saved", save(model))
        // Times are the original's: 1 s to 3.8 s of it stays (28 frames of the 2x file, from its sync
        // frame at 1 s), split at its 3 s, a sync frame
        assertEquals(listOf(8, 20), saved.map { samples(Uri.fromFile(it)).getValue("video/avc").size }.sorted())
    }

    @Test
    fun saveVideoReportsNoVideoAndStopsAtTheFailingStepLeavingNoVideo() {
        val model = VideoEditorViewModel(context)
        model.toggleMute()
        assertEquals("No video loaded", save(model))
        model.loadVideo(video(Uri.fromFile(File.createTempFile("notes", ".txt", context.cacheDir).apply { writeText("not a video") })))
        model.setSpeed(VideoSpeed.SLOW_0_5X)
        assertEquals("Failed to change video speed", save(model))
        assertTrue(saved.isEmpty())
        // A step failing after another wrote its file leaves no video either
        model.loadVideo(video(clip()))
        model.setSpeed(VideoSpeed.FAST_2X)
        model.rotate(45f)
        assertEquals("Failed to rotate video", save(model))
        assertTrue(saved.isEmpty())
    }

    private fun save(model: VideoEditorViewModel): String {
        var result: String? = null
        model.saveVideo(onSuccess = { result = "saved" }, onError = { result = it })
        app.waitUntil(30_000) { result != null }
        return result.orEmpty()
    }

    /** Runs the main looper while the edits run on their IO threads and resume on it. */
    private fun video(uri: Uri) = Photo(1, uri, "in.mp4", Date(), Date(), 0, "video/mp4", 160, 120)

    /** A 4 s clip: video at 10 fps with a sync frame each second, audio at 20 samples a second. */
    private fun clip(): Uri {
        val file = File.createTempFile("clip", ".mp4", context.cacheDir)
        val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val video = muxer.addTrack(MediaFormat.createVideoFormat("video/avc", 160, 120))
        val audio = muxer.addTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 22050, 1))
        muxer.start()
        val info = MediaCodec.BufferInfo()
        repeat(40) {
            info.set(0, 4, it * 100_000L, if (it % 10 == 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
            muxer.writeSampleData(video, ByteBuffer.allocate(4), info)
        }
        repeat(80) {
            info.set(0, 4, it * 50_000L, MediaCodec.BUFFER_FLAG_KEY_FRAME)
            muxer.writeSampleData(audio, ByteBuffer.allocate(4), info)
        }
        muxer.stop()
        muxer.release()
        return Uri.fromFile(file)
    }

    /** Each track's sample times by mime type, as a device's extractor reads the file. */
    private fun samples(uri: Uri): Map<String, List<Long>> {
        val extractor = MediaExtractor()
        extractor.setDataSource(context, uri, null)
        return (0 until extractor.trackCount).associate { track ->
            extractor.selectTrack(track)
            val times = generateSequence { extractor.sampleTime.takeIf { it >= 0 }?.also { extractor.advance() } }.toList()
            extractor.unselectTrack(track)
            extractor.getTrackFormat(track).getString(MediaFormat.KEY_MIME)!! to times
        }
    }
}
