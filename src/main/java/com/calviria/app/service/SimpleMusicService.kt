package com.calviria.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Binder
import android.os.IBinder
import android.util.Log
import com.calviria.app.R
import com.calviria.app.data.model.Music

/**
 * Plays a playlist of songs with one MediaPlayer. Started as a foreground service (with a
 * notification showing the current song) and bound by SimpleMusicPlayerViewModel, which hears of
 * every change through the MusicPlayerListener.
 */
class SimpleMusicService : Service() {

    /** Cycled by toggleRepeat in declaration order: OFF, then ALL, then ONE, then OFF again. */
    enum class RepeatMode { OFF, ALL, ONE }

    interface MusicPlayerListener {
        fun onPlaybackStateChanged(isPlaying: Boolean)
        fun onCompletion()
        fun onError()
        fun onModeChanged(isShuffle: Boolean, repeatMode: RepeatMode)
        fun onTrackChanged(music: Music)
        fun onPlaylistChanged(playlist: List<Music>)
    }

    inner class MusicBinder : Binder() {
        fun getService(): SimpleMusicService = this@SimpleMusicService
    }

    private val binder = MusicBinder()
    private var mediaPlayer: MediaPlayer? = null
    private var isPrepared = false
    private var listener: MusicPlayerListener? = null
    private var playlist: List<Music> = emptyList()
    private var currentIndex = -1
    // Playlist indices in the order next/previous walk them: 0..n-1, or shuffled with the
    // current song first.
    private var playOrder: List<Int> = emptyList()
    private var shuffleMode = false
    private var repeatMode = RepeatMode.OFF

    companion object {
        private const val TAG = "SimpleMusicService"
        private const val CHANNEL_ID = "music_playback"
        private const val NOTIFICATION_ID = 1001
    }

    override fun onCreate() {
        super.onCreate()
        val channel = NotificationChannel(CHANNEL_ID, "Music playback", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification())
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        mediaPlayer?.release()
        mediaPlayer = null
        isPrepared = false
        super.onDestroy()
    }

    fun setListener(listener: MusicPlayerListener?) {
        this.listener = listener
    }

    /** Plays [music]; a song not in the playlist is appended to it first. */
    fun playMusic(music: Music) {
        val index = playlist.indexOfFirst { it.id == music.id }
        if (index >= 0) {
            currentIndex = index
        } else {
            playlist = playlist + music
            currentIndex = playlist.lastIndex
            rebuildPlayOrder()
            listener?.onPlaylistChanged(playlist)
        }
        startTrack(playlist[currentIndex])
    }

    fun pause() {
        if (isPlaying()) {
            mediaPlayer?.pause()
            listener?.onPlaybackStateChanged(false)
            updateNotification()
        }
    }

    /** Continues a paused song, or starts the current song again once its player is gone. */
    fun resume() {
        val player = mediaPlayer
        if (player != null && isPrepared) {
            if (!player.isPlaying) {
                player.start()
                listener?.onPlaybackStateChanged(true)
                updateNotification()
            }
        } else {
            playlist.getOrNull(currentIndex)?.let { startTrack(it) }
        }
    }

    fun isPlaying(): Boolean = isPrepared && mediaPlayer?.isPlaying == true

    fun seekTo(position: Int) {
        if (isPrepared) mediaPlayer?.seekTo(position)
    }

    /**
     * Replaces the playlist. [startIndex] is the position of the current song in [musicList];
     * outside it, the song playing now keeps its place if the new list still holds it. With
     * [playNow] that song starts from the beginning.
     */
    fun setPlaylist(musicList: List<Music>, startIndex: Int, playNow: Boolean) {
        val current = playlist.getOrNull(currentIndex)
        playlist = musicList.toList()
        currentIndex = if (startIndex in playlist.indices) {
            startIndex
        } else {
            playlist.indexOfFirst { it.id == current?.id }
        }
        rebuildPlayOrder()
        listener?.onPlaylistChanged(playlist)
        if (playNow && currentIndex >= 0) startTrack(playlist[currentIndex])
    }

    /** The next song in play order; after the last comes the first. */
    fun playNext() = step(1)

    /** The previous song in play order; before the first comes the last. */
    fun playPrevious() = step(-1)

    fun toggleShuffle() {
        shuffleMode = !shuffleMode
        rebuildPlayOrder()
        listener?.onModeChanged(shuffleMode, repeatMode)
    }

    fun toggleRepeat() {
        repeatMode = RepeatMode.entries[(repeatMode.ordinal + 1) % RepeatMode.entries.size]
        listener?.onModeChanged(shuffleMode, repeatMode)
    }

    fun isShuffleMode(): Boolean = shuffleMode

    fun getRepeatMode(): RepeatMode = repeatMode

    fun getPlaylist(): List<Music> = playlist

    /** Milliseconds; 0 until the player has prepared the song. */
    fun getDuration(): Int = if (isPrepared) mediaPlayer?.duration ?: 0 else 0

    fun getCurrentPosition(): Int = if (isPrepared) mediaPlayer?.currentPosition ?: 0 else 0

    private fun step(delta: Int) {
        if (playlist.isEmpty()) return
        val position = playOrder.indexOf(currentIndex)
        val next = when {
            position >= 0 -> Math.floorMod(position + delta, playOrder.size)
            delta > 0 -> 0
            else -> playOrder.lastIndex
        }
        currentIndex = playOrder[next]
        startTrack(playlist[currentIndex])
    }

    private fun rebuildPlayOrder() {
        playOrder = if (shuffleMode) {
            val others = (playlist.indices - currentIndex).shuffled()
            if (currentIndex in playlist.indices) listOf(currentIndex) + others else others
        } else {
            playlist.indices.toList()
        }
    }

    /** OFF stops after the last song in play order, ALL goes on to the next, ONE plays it again. */
    private fun onTrackCompleted() {
        listener?.onCompletion()
        when {
            repeatMode == RepeatMode.ONE -> playlist.getOrNull(currentIndex)?.let { startTrack(it) }
            repeatMode == RepeatMode.ALL || playOrder.indexOf(currentIndex) < playOrder.lastIndex -> playNext()
            else -> updateNotification()
        }
    }

    private fun startTrack(music: Music) {
        mediaPlayer?.release()
        mediaPlayer = null
        isPrepared = false
        listener?.onTrackChanged(music)
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            player.setDataSource(applicationContext, music.uri)
            player.setOnPreparedListener {
                isPrepared = true
                it.start()
                listener?.onPlaybackStateChanged(true)
                updateNotification()
            }
            player.setOnCompletionListener { onTrackCompleted() }
            player.setOnErrorListener { _, what, extra ->
                Log.e(TAG, "Playback error $what/$extra for ${music.uri}")
                isPrepared = false
                listener?.onError()
                true
            }
            mediaPlayer = player
            player.prepareAsync()
        } catch (e: Exception) {
            Log.e(TAG, "Cannot play ${music.uri}", e)
            player.release()
            mediaPlayer = null
            listener?.onError()
        }
    }

    private fun buildNotification(): Notification {
        val music = playlist.getOrNull(currentIndex)
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val contentIntent = launch?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(if (isPlaying()) android.R.drawable.ic_media_play else android.R.drawable.ic_media_pause)
            .setContentTitle(music?.title ?: getString(R.string.app_name))
            .setContentText(music?.artist)
            .setContentIntent(contentIntent)
            .setOngoing(isPlaying())
            .build()
    }

    private fun updateNotification() {
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification())
    }
}
