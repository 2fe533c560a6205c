package com.calviria.host

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Stands in for the device's side of music playback under Robolectric:
 * - a bound service is created and bound for real (as a device does), so the app's
 *   SimpleMusicService runs when SimpleMusicPlayerViewModel binds it;
 * - the shadow MediaPlayer knows each song of the media store as a device's decoder would: a
 *   song's content URI (the data source MediaPlayer.setDataSource(context, uri) names) plays for
 *   the duration the media store gives for it, prepared at once. Rows added later are found too.
 * Called from HostApp.onCreate once the media-store stand-in is installed.
 */
fun registerAudioSamples(context: Context) {
    System.setProperty("robolectric.bindRealServices", "true")
    ShadowMediaPlayer.setMediaInfoProvider { source ->
        audioDurations(context)[source]?.let { ShadowMediaPlayer.MediaInfo(it, 0) }
    }
}

/** The duration in milliseconds of each audio row, keyed as the shadow player keys sources. */
private fun audioDurations(context: Context): Map<DataSource, Int> {
    val audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    val projection = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION)
    val durations = mutableMapOf<DataSource, Int>()
    context.contentResolver.query(audio, projection, null, null, null)?.use { cursor ->
        while (cursor.moveToNext()) {
            val uri = ContentUris.withAppendedId(audio, cursor.getLong(0))
            durations[DataSource.toDataSource(context, uri)] = cursor.getInt(1)
        }
    }
    return durations
}
