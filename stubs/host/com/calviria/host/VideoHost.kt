// Stands in for the device's media framework under Robolectric: its MPEG-4 extractor and muxer.
// Robolectric's own shadows keep neither sample times nor sync flags, so these two small shadows
// (registered in robolectric.properties) do: the muxer writes a plain container of the track
// formats and timed samples, the extractor reads that container back, and for the sample videos
// of the media folder it serves what a device reads of them (registerVideoSamples). The app's
// VideoProcessor decides which samples go where.
package com.calviria.host

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/** One sample as the extractor hands it out. */
class HostSample(val bytes: ByteArray, val timeUs: Long, val flags: Int)

/** One track: its format and its samples in time order. */
class HostTrack(val format: MediaFormat, val samples: List<HostSample>)

private const val MAGIC = "CalviRia host MPEG-4"

/** The tracks of the sample videos, by the SHA-256 of their bytes. */
private val sampleVideos = ConcurrentHashMap<String, List<HostTrack>>()

private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * Tells the extractor what a device reads of each .mp4 under [mediaDir]: for each video (H.264)
 * and sound (AAC) track of its movie box, the picture size or sample rate and channels, the
 * sample times (mdhd time scale, stts deltas) and the sync samples (stss). The sample bytes are
 * slices of the file, as the host decodes nothing.
 */
fun registerVideoSamples(mediaDir: File) {
    mediaDir.walkTopDown().filter { it.isFile && it.name.endsWith(".mp4", ignoreCase = true) }.forEach { file ->
        val bytes = file.readBytes()
        val moov = indexOf(bytes, "moov")
        val traks = generateSequence(indexOf(bytes, "trak", moov.coerceAtLeast(0))) { indexOf(bytes, "trak", it + 4) }
            .takeWhile { moov >= 0 && it >= 0 }.toList()
        val tracks = traks.mapIndexedNotNull { i, start ->
            fun box(type: String) = indexOf(bytes, type, start, traks.getOrElse(i + 1) { bytes.size })
            val mdhd = box("mdhd")
            val timescale = readInt(bytes, mdhd + if (bytes[mdhd + 4].toInt() == 1) 24 else 16)
            val stts = box("stts")
            val times = (0 until readInt(bytes, stts + 8)).flatMap { e ->
                List(readInt(bytes, stts + 12 + 8 * e)) { readInt(bytes, stts + 16 + 8 * e).toLong() }
            }.runningFold(0L, Long::plus).map { it * 1_000_000 / timescale }
            val stss = box("stss")
            val sync = if (stss < 0) null else List(readInt(bytes, stss + 8)) { readInt(bytes, stss + 12 + 4 * it) - 1 }.toSet()
            val format = when (String(bytes, box("hdlr") + 12, 4)) {
                "vide" -> box("tkhd").let { tkhd ->
                    val size = tkhd + if (bytes[tkhd + 4].toInt() == 1) 92 else 80
                    MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, readInt(bytes, size) shr 16, readInt(bytes, size + 4) shr 16)
                }
                "soun" -> box("mp4a").let { mp4a ->
                    MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, readInt(bytes, mp4a + 28) ushr 16, readInt(bytes, mp4a + 18) and 0xffff)
                }
                else -> return@mapIndexedNotNull null
            }
            format.setLong(MediaFormat.KEY_DURATION, times.last())
            val slice = bytes.size / times.size
            HostTrack(format, (0 until times.size - 1).map { k ->
                HostSample(bytes.copyOfRange(k * slice, (k + 1) * slice), times[k],
                    if (sync == null || k in sync) MediaExtractor.SAMPLE_FLAG_SYNC else 0)
            })
        }
        if (tracks.isNotEmpty()) sampleVideos[sha256(bytes)] = tracks
    }
}

private fun indexOf(bytes: ByteArray, type: String, from: Int = 0, until: Int = bytes.size): Int {
    val pattern = type.toByteArray()
    return (from..until - pattern.size).firstOrNull { i -> pattern.indices.all { bytes[i + it] == pattern[it] } } ?: -1
}

private fun readInt(bytes: ByteArray, at: Int) = DataInputStream(ByteArrayInputStream(bytes, at, 4)).readInt()

/** Reads the host container the muxer writes, or a registered sample video; else fails as a device does. */
private fun readTracks(bytes: ByteArray): List<HostTrack> {
    sampleVideos[sha256(bytes)]?.let { return it }
    val input = DataInputStream(ByteArrayInputStream(bytes))
    if (bytes.size < MAGIC.length || runCatching { input.readUTF() }.getOrNull() != MAGIC) {
        throw IOException("Failed to instantiate extractor.")
    }
    val formats = List(input.readInt()) {
        MediaFormat().apply {
            repeat(input.readInt()) {
                val key = input.readUTF()
                when (input.readByte().toInt()) {
                    MediaFormat.TYPE_INTEGER -> setInteger(key, input.readInt())
                    MediaFormat.TYPE_LONG -> setLong(key, input.readLong())
                    MediaFormat.TYPE_FLOAT -> setFloat(key, input.readFloat())
                    else -> setString(key, input.readUTF())
                }
            }
        }
    }
    val samples = formats.map { mutableListOf<HostSample>() }
    repeat(input.readInt()) {
        val track = input.readInt()
        val timeUs = input.readLong()
        val flags = input.readInt()
        samples[track] += HostSample(ByteArray(input.readInt()).also { input.readFully(it) }, timeUs, flags)
    }
    return formats.mapIndexed { i, format -> HostTrack(format, samples[i].sortedBy { it.timeUs }) }
}

/** The device's extractor: one selected track at a time, read sample by sample. */
@Implements(MediaExtractor::class)
class HostMediaExtractor {
    private var tracks: List<HostTrack> = emptyList()
    private var selected = -1
    private var position = 0

    private val current: HostSample? get() = tracks.getOrNull(selected)?.samples?.getOrNull(position)

    @Implementation
    fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        tracks = readTracks(context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IOException("Cannot open $uri"))
    }

    @Implementation
    fun setDataSource(path: String) {
        tracks = readTracks(File(path).readBytes())
    }

    @Implementation
    fun setDataSource(fd: FileDescriptor) {
        tracks = readTracks(FileInputStream(fd).readBytes())
    }

    @Implementation
    fun getTrackCount(): Int = tracks.size

    @Implementation
    fun getTrackFormat(index: Int): MediaFormat = MediaFormat(tracks[index].format)

    @Implementation
    fun selectTrack(index: Int) {
        check(selected == -1) { "Only one track can be selected at a time" }
        selected = index
        position = 0
    }

    @Implementation
    fun unselectTrack(index: Int) {
        selected = -1
    }

    /** Goes to the last sync sample at or before [timeUs] (or the first sample after it). */
    @Implementation
    fun seekTo(timeUs: Long, mode: Int) {
        val samples = tracks.getOrNull(selected)?.samples ?: return
        position = samples.indexOfLast { it.timeUs <= timeUs && it.flags and MediaExtractor.SAMPLE_FLAG_SYNC != 0 }
            .takeIf { it >= 0 } ?: samples.indexOfFirst { it.timeUs >= timeUs }.takeIf { it >= 0 } ?: samples.size
    }

    @Implementation
    fun advance(): Boolean = current != null && ++position < tracks[selected].samples.size

    @Implementation
    fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val sample = current ?: return -1
        buffer.clear()
        buffer.position(offset)
        buffer.put(sample.bytes)
        buffer.limit(offset + sample.bytes.size)
        buffer.position(offset)
        return sample.bytes.size
    }

    @Implementation
    fun getSampleTime(): Long = current?.timeUs ?: -1

    @Implementation
    fun getSampleFlags(): Int = current?.flags ?: -1

    @Implementation
    fun getSampleTrackIndex(): Int = if (current != null) selected else -1

    @Implementation
    fun getSampleSize(): Long = current?.bytes?.size?.toLong() ?: -1
}

/** The device's MPEG-4 muxer: keeps the formats, the orientation and the timed samples, written on stop. */
@Implements(MediaMuxer::class)
class HostMediaMuxer {
    private lateinit var path: String
    private var orientation = 0
    private var started = false
    private val formats = mutableListOf<MediaFormat>()
    private val samples = mutableListOf<Pair<Int, HostSample>>()

    @Implementation
    fun __constructor__(path: String, format: Int) {
        this.path = path
        File(path).writeBytes(ByteArray(0))
    }

    @Implementation
    fun setOrientationHint(degrees: Int) {
        require(degrees in listOf(0, 90, 180, 270)) { "Unsupported angle: $degrees" }
        orientation = degrees
    }

    @Implementation
    fun addTrack(format: MediaFormat): Int {
        check(!started) { "Muxer is not initialized." }
        formats += MediaFormat(format)
        return formats.size - 1
    }

    @Implementation
    fun start() {
        check(formats.isNotEmpty()) { "Failed to start the muxer" }
        started = true
    }

    @Implementation
    fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        check(started) { "writeSampleData() can only be called when muxer is started" }
        require(trackIndex in formats.indices && info.presentationTimeUs >= 0) { "Bad sample" }
        val bytes = ByteArray(info.size).also { buffer.duplicate().apply { clear(); position(info.offset) }.get(it) }
        val flags = if (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0) MediaExtractor.SAMPLE_FLAG_SYNC else 0
        samples += trackIndex to HostSample(bytes, info.presentationTimeUs, flags)
    }

    /** Writes the container; each track's duration runs to the end of its last sample, as a device's does. */
    @Implementation
    fun stop() {
        check(started && samples.isNotEmpty()) { "Failed to stop the muxer" }
        started = false
        DataOutputStream(File(path).outputStream().buffered()).use { out ->
            out.writeUTF(MAGIC)
            out.writeInt(formats.size)
            formats.forEachIndexed { track, format ->
                val times = samples.filter { it.first == track }.map { it.second.timeUs }.sorted()
                val step = if (times.size > 1) (times.last() - times.first()) / (times.size - 1) else 0L
                format.setLong(MediaFormat.KEY_DURATION, (times.lastOrNull() ?: 0L) + step)
                if (format.getString(MediaFormat.KEY_MIME).orEmpty().startsWith("video/")) {
                    format.setInteger(MediaFormat.KEY_ROTATION, orientation)
                }
                val keys = format.keys.filter { format.getValueTypeForKey(it) != MediaFormat.TYPE_BYTE_BUFFER }
                out.writeInt(keys.size)
                keys.forEach { key ->
                    val type = format.getValueTypeForKey(key)
                    out.writeUTF(key)
                    out.writeByte(type)
                    when (type) {
                        MediaFormat.TYPE_INTEGER -> out.writeInt(format.getInteger(key))
                        MediaFormat.TYPE_LONG -> out.writeLong(format.getLong(key))
                        MediaFormat.TYPE_FLOAT -> out.writeFloat(format.getFloat(key))
                        else -> out.writeUTF(format.getString(key).orEmpty())
                    }
                }
            }
            out.writeInt(samples.size)
            samples.forEach { (track, sample) ->
                out.writeInt(track)
                out.writeLong(sample.timeUs)
                out.writeInt(sample.flags)
                out.writeInt(sample.bytes.size)
                out.write(sample.bytes)
            }
        }
    }

    @Implementation
    fun release() {
        if (started) stop()
    }
}
