// Stand-in for the device's music playback side under Robolectric (see registerAudioSamples below).
package com.calviria.host

import android.app.AppOpsManager
import android.content.ContentUris
import android.content.Context
import android.os.Process
import android.provider.MediaStore
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Stands in for the device's side of music playback under Robolectric:
 * - a bound service is created and bound for real, as a device does, so SimpleMusicService runs
 *   when SimpleMusicPlayerViewModel binds it;
 * - the shadow MediaPlayer knows each song of the media store as a device's decoder would: a
 *   song's content URI (the data source MediaPlayer.setDataSource(context, uri) names) plays for
 *   the duration its file under [mediaDir] holds, prepared at once. Songs added later are found too;
 * - as on a device, a newly installed app may not modify system settings (which setting a ringtone
 *   needs) until the user allows it: Robolectric's app ops allow everything by default.
 * Called from HostApp.onCreate once the media-store stand-in is installed.
 */
fun registerAudioSamples(context: Context, mediaDir: File) {
    System.setProperty("robolectric.bindRealServices", "true")
    shadowOf(context.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName, AppOpsManager.MODE_DEFAULT)
    ShadowMediaPlayer.setMediaInfoProvider { source ->
        audioFile(context, mediaDir, source)?.let {
            ShadowMediaPlayer.MediaInfo(MediaStoreProvider.mp4DurationMs(it).toInt(), 0)
        }
    }
}

/** The file of the audio row whose content URI is [source], or null for any other source. */
private fun audioFile(context: Context, mediaDir: File, source: DataSource): File? {
    val audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    val projection = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.RELATIVE_PATH, MediaStore.Audio.Media.DISPLAY_NAME)
    context.contentResolver.query(audio, projection, null, null, null)?.use { cursor ->
        while (cursor.moveToNext()) {
            val uri = ContentUris.withAppendedId(audio, cursor.getLong(0))
            if (DataSource.toDataSource(context, uri) == source) {
                return File(File(mediaDir, cursor.getString(1)), cursor.getString(2))
            }
        }
    }
    return null
}
