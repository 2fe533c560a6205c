/*
 * Exercises music playback under Robolectric at three levels: the Albums > Music screen through
 * the Driver, SimpleMusicService built directly with a listener that records started track ids,
 * and SimpleMusicPlayerViewModel for binding, deletion and ringtone. Time moves only when idle
 * advances the main looper, so track completion happens inside idle calls. extra makes songs the
 * media store does not hold and tells ShadowMediaPlayer they last 1000 ms. A playlist of them can
 * therefore run to its end within a few idle calls.
 */
package com.calviria.app.music

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.calviria.app.data.model.Music
import com.calviria.app.data.repository.MusicRepository
import com.calviria.app.service.SimpleMusicService
import com.calviria.app.service.SimpleMusicService.RepeatMode
import com.calviria.app.ui.viewmodel.MusicViewModel
import com.calviria.app.ui.viewmodel.SimpleMusicPlayerViewModel
import com.calviria.host.Driver
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MusicTest {
    @get:Rule val app = Driver()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private fun samples() = runBlocking { MusicRepository(context).getAllMusic() }
    /**
     * Runs the main looper's due tasks and advances its clock by ms. idle() with 0 only runs work
     * already queued, such as a pending service connection.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A song the media store does not hold; the host's player knows it as one second long. */
    private fun extra(id: Long) = Music(
        id, Uri.parse("content://media/external/audio/media/$id"), "Song $id", null, null,
        1000, 0, "audio/mp4", 0, 0
    ).also { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it.uri.toString()), ShadowMediaPlayer.MediaInfo(1000, 0)) }

    /** The service with a listener recording every song it starts. */
    private fun service(tracks: MutableList<Long>) = Robolectric.buildService(SimpleMusicService::class.java).create().get().apply {
        // Only onTrackChanged records anything: it appends each started song's id to tracks in
        // order, and the tests compare that list against expected sequences.
        setListener(object : SimpleMusicService.MusicPlayerListener {
            override fun onPlaybackStateChanged(isPlaying: Boolean) {}
            override fun onCompletion() {}
            override fun onError() {}
            override fun onModeChanged(isShuffle: Boolean, repeatMode: RepeatMode) {}
            override fun onTrackChanged(music: Music) { tracks += music.id }
            override fun onPlaylistChanged(playlist: List<Music>) {}
        })
    }

    @Test
    fun albumsMusicListsTheSampleSongAndOpeningItPlaysIt() {
        val song = samples().single()
        app.launch(onboarded = true)
        app.click("Albums")
        app.click("Music")
        app.waitFor(song.title)
        app.click(song.title)
        app.waitFor("Pause")

        var service: SimpleMusicService? = null
        // Binding with BIND_AUTO_CREATE reaches the service the player screen is using. The
        // connection callback arrives only once the looper runs, so idle must come before service
        // is read.
        context.bindService(Intent(context, SimpleMusicService::class.java), object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                service = (binder as SimpleMusicService.MusicBinder).getService()
            }
            override fun onServiceDisconnected(name: ComponentName?) {}
        }, Context.BIND_AUTO_CREATE)
        idle()
        assertTrue(service!!.isPlaying())
        assertTrue(song.duration > 0)
        assertEquals(song.duration.toInt(), service!!.getDuration())
        assertEquals(listOf(song.id), service!!.getPlaylist().map { it.id })
        // The expected time label: a duration of 125000 ms gives "2:05", whole minutes followed by
        // seconds modulo 60, zero padded.
        app.waitFor("%d:%02d".format(song.duration / 60000, song.duration / 1000 % 60))
        app.shot("music-player.png")

        // The confirm dialog's "Delete", not the player's icon behind it
        app.click("Delete")
        app.click("Delete")
        app.waitFor("No music")
    }

    @Test
    fun nextAndPreviousWrapAndShuffleVisitsEverySongOnce() {
        val tracks = mutableListOf<Long>()
        val service = service(tracks)
        // Index 0 with playNow starts 901, the first entry in tracks.
        service.setPlaylist((901L..903L).map(::extra), 0, playNow = true)
        // From index 0, previous wraps to 903; next from 903 wraps to 901 and the next goes to
        // 902, giving 901, 903, 901, 902.
        service.playPrevious()
        service.playNext()
        service.playNext()
        assertEquals(listOf(901L, 903L, 901L, 902L), tracks)

        service.toggleShuffle()
        assertTrue(service.isShuffleMode())
        tracks.clear()
        repeat(3) { service.playNext() }
        // With shuffle on and 902 current, the first two nexts play 901 and 903 in either order
        // and the third returns to 902. Only set membership is checked for the first two.
        assertEquals(setOf(901L, 903L), tracks.take(2).toSet())
        assertEquals(902L, tracks.last())
    }

    @Test
    fun repeatCyclesOffAllOneAndDecidesWhatFollowsTheEnd() {
        val tracks = mutableListOf<Long>()
        val service = service(tracks)
        // Starting at index 1 makes 902 the last song, so its completion decides what repeat mode
        // does at the end.
        service.setPlaylist((901L..902L).map(::extra), 1, playNow = true)
        idle()
        assertTrue(service.isPlaying())
        // 1100 ms passes the 1000 ms length the shadow player was given, so 902 completes within
        // this idle, and under OFF playback stops.
        idle(1100)
        assertFalse("OFF stops after the last song", service.isPlaying())
        assertEquals(listOf(902L), tracks)

        service.toggleRepeat()
        assertEquals(RepeatMode.ALL, service.getRepeatMode())
        // resume continues the stopped 902 without a new track event. Under ALL its end wraps to
        // index 0, which adds 901.
        service.resume()
        idle(1100)
        assertEquals(listOf(902L, 901L), tracks)

        service.toggleRepeat()
        assertEquals(RepeatMode.ONE, service.getRepeatMode())
        // Under ONE the finished 901 starts again, which reports 901 a second time.
        idle(1100)
        assertEquals(listOf(902L, 901L, 901L), tracks)
        // Three toggles bring the mode from OFF through ALL and ONE back to OFF.
        service.toggleRepeat()
        assertEquals(RepeatMode.OFF, service.getRepeatMode())
    }

    @Test
    fun musicChosenBeforeTheServiceConnectsPlaysOnConnect() {
        val song = samples().single()
        val player = SimpleMusicPlayerViewModel(context as android.app.Application)
        // The song is chosen while isServiceReady is still false, so the model must hold it and
        // start it once idle delivers the connection.
        player.playMusic(song)
        assertFalse(player.isServiceReady.value)
        idle()
        assertTrue(player.isServiceReady.value)
        assertTrue(player.isPlaying.value)
        assertEquals(song, player.currentMusic.value)
        assertEquals(song.duration.toInt(), player.duration.value)
    }

    @Test
    fun deletingTheCurrentSongPlaysTheNextAndRemovesItsFile() {
        val song = samples().single()
        val other = extra(902)
        val player = SimpleMusicPlayerViewModel(context as android.app.Application)
        // Lets the view model's service connection complete before setPlaylist, so the playlist
        // goes straight to the service.
        idle()
        player.setPlaylist(listOf(song, other), 0, playNow = true)
        idle()
        val list = MusicViewModel(context as android.app.Application)

        // deleteMusic returns true, makes the next song current and drops the deleted one from the
        // playlist. The repository reload and a walk of the Driver's media folder show that both
        // the store row and the file are gone.
        assertTrue(player.deleteMusic(song, context, list))
        assertEquals(other, player.currentMusic.value)
        assertEquals(listOf(other), player.currentPlaylist.value)
        assertTrue(samples().isEmpty())
        assertTrue(app.media.walkTopDown().none { it.isFile && it.nameWithoutExtension == song.title })

        // A song the media store does not hold cannot be deleted: nothing changes.
        assertFalse(player.deleteMusic(other, context, list))
        assertEquals(listOf(other), player.currentPlaylist.value)
    }

    @Test
    fun ringtoneIsRefusedWithoutTheWriteSettingsGrant() {
        val song = samples().single()
        val player = SimpleMusicPlayerViewModel(context as android.app.Application)
        // Without the WRITE_SETTINGS app op allowed, setAsRingtone returns false and leaves
        // RINGTONE unset.
        assertFalse(player.setAsRingtone(song, context))
        assertNull(Settings.System.getString(context.contentResolver, Settings.System.RINGTONE))

        // Once the shadow AppOpsManager reports MODE_ALLOWED for this uid and package, the same
        // call returns true and stores the song's uri string as the ringtone.
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        assertTrue(player.setAsRingtone(song, context))
        assertEquals(song.uri.toString(), Settings.System.getString(context.contentResolver, Settings.System.RINGTONE))
    }
}
