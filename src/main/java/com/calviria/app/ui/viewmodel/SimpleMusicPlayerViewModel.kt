/*
 * Connects the UI to a bound playback service and turns that service's state into StateFlows the
 * UI can collect. Construction starts and binds the service. Once connected, the listener copies
 * play state, track, playlist and shuffle/repeat changes into the flows. Commands go straight to
 * the service when one is connected, and a track requested earlier is held until
 * onServiceConnected plays it. While playing, position is polled every 500 ms, and duration is
 * read on play, on track change and after a delayed refresh.
 */
package com.calviria.app.ui.viewmodel

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calviria.app.data.model.Music
import com.calviria.app.data.repository.MusicRepository
import com.calviria.app.service.SimpleMusicService
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SimpleMusicPlayerViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. Because every command
     * uses a safe call, most commands do nothing on the service while it is disconnected; only
     * playMusic queues its request.
     */
    private var musicService: SimpleMusicService? = null
    /**
     * Tracks a live connection, unlike isBindRequested; playMusic reads it to decide whether to
     * bind again.
     */
    private var isBound = false
    // Set once a bind goes through: the connection stays registered until unbindService, connected or not
    private var isBindRequested = false
    
    private val _currentMusic = MutableStateFlow<Music?>(null)
    val currentMusic: StateFlow<Music?> = _currentMusic.asStateFlow()
    
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    
    /**
     * Written by the polling loop, and written at once by seekTo so the position jumps without
     * waiting for the next tick.
     */
    private val _currentPosition = MutableStateFlow(0)
    val currentPosition: StateFlow<Int> = _currentPosition.asStateFlow()
    
    /**
     * Stays 0 until the service reports a length; updateDuration ignores values that are not
     * positive.
     */
    private val _duration = MutableStateFlow(0)
    val duration: StateFlow<Int> = _duration.asStateFlow()
    
    private val _isServiceReady = MutableStateFlow(false)
    val isServiceReady: StateFlow<Boolean> = _isServiceReady.asStateFlow()

    private val _isShuffleMode = MutableStateFlow(false)
    val isShuffleMode: StateFlow<Boolean> = _isShuffleMode.asStateFlow()

    private val _repeatMode = MutableStateFlow(SimpleMusicService.RepeatMode.OFF)
    val repeatMode: StateFlow<SimpleMusicService.RepeatMode> = _repeatMode.asStateFlow()

    private val _currentPlaylist = MutableStateFlow<List<Music>>(emptyList())
    val currentPlaylist: StateFlow<List<Music>> = _currentPlaylist.asStateFlow()

    /**
     * Held only in this ViewModel's flow; nothing here saves or loads it.
     */
    private val _favoriteMusicIds = MutableStateFlow<Set<Long>>(emptySet())
    val favoriteMusicIds: StateFlow<Set<Long>> = _favoriteMusicIds.asStateFlow()
    
    // Queue for music to play after service connects
    private var pendingMusic: Music? = null
    
    companion object {
        private const val TAG = "SimpleMusicPlayerVM"
    }
    
    /**
     * The same object must be passed to both bindService and unbindService so the system can match
     * the binding.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.d(TAG, "? Service connected successfully")
            // The binder must be the service's MusicBinder; any other binder type throws
            // ClassCastException here.
            val binder = service as SimpleMusicService.MusicBinder
            musicService = binder.getService()
            isBound = true
            _isServiceReady.value = true  // Mark service as ready
            
            // Set listener
            musicService?.setListener(object : SimpleMusicService.MusicPlayerListener {
                override fun onPlaybackStateChanged(isPlaying: Boolean) {
                    Log.d(TAG, "?? Playback state changed: $isPlaying")
                    _isPlaying.value = isPlaying
                    // Polling is started on each report of playback starting, because the loop
                    // stops once _isPlaying turns false.
                    if (isPlaying) {
                        startPositionTracking()
                        updateDuration()
                    }
                }
                
                override fun onCompletion() {
                    Log.d(TAG, "?? Playback completed")
                    _isPlaying.value = false
                }
                
                override fun onError() {
                    Log.e(TAG, "? Playback error occurred")
                    _isPlaying.value = false
                }

                override fun onModeChanged(isShuffle: Boolean, repeatMode: SimpleMusicService.RepeatMode) {
                    _isShuffleMode.value = isShuffle
                    _repeatMode.value = repeatMode
                }

                override fun onTrackChanged(music: Music) {
                    Log.d(TAG, "?? Track changed to: ${music.title}")
                    _currentMusic.value = music
                    updateDuration()
                }

                override fun onPlaylistChanged(playlist: List<Music>) {
                    Log.d(TAG, "?? Playlist changed, size: ${playlist.size}")
                    _currentPlaylist.value = playlist
                }
            })

            // Reads the service's current mode and playlist once on connect, so the flows match a
            // service that was already running, for example after a reconnect.
            _isShuffleMode.value = musicService?.isShuffleMode() ?: false
            _repeatMode.value = musicService?.getRepeatMode() ?: SimpleMusicService.RepeatMode.OFF
            _currentPlaylist.value = musicService?.getPlaylist() ?: emptyList()
            
            // Play pending music if any
            pendingMusic?.let { music ->
                Log.d(TAG, "?? Playing pending music: ${music.title}")
                // Cleared after use so a later reconnect does not play the same track again.
                playMusicNow(music)
                pendingMusic = null
            }
        }
        
        // The system calls this when the connection is lost, not on unbindService, so the state is
        // reset and a rebind is scheduled.
        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d(TAG, "?? Service disconnected")
            isBound = false
            _isServiceReady.value = false
            musicService = null
            
            // Try to reconnect
            viewModelScope.launch {
                // If the ViewModel is cleared during this wait, viewModelScope cancels the rebind.
                delay(1000)
                Log.d(TAG, "?? Attempting to reconnect...")
                bindService()
            }
        }
    }
    
    init {
        Log.d(TAG, "?? ViewModel initialized")
        // Binding here means the service is started as soon as the ViewModel exists.
        bindService()
    }
    
    private fun bindService() {
        try {
            Log.d(TAG, "?? Binding service...")
            val intent = Intent(getApplication(), SimpleMusicService::class.java)
            
            // Start the service first
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later a service launched this way must call startForeground soon, or
                // the system stops it.
                getApplication<Application>().startForegroundService(intent)
            } else {
                getApplication<Application>().startService(intent)
            }
            Log.d(TAG, "? Service start command sent")
            
            // Then bind to it
            val bindResult = getApplication<Application>().bindService(
                intent,
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
            Log.d(TAG, "?? Bind result: $bindResult")
            // Only a successful bind registers the connection, so a false result leaves the flag
            // unset.
            if (bindResult) isBindRequested = true
            
            // A false result retries every 2000 ms until a bind succeeds, and each attempt sends
            // the start command again.
            if (!bindResult) {
                Log.e(TAG, "? Failed to bind service")
                // Retry binding after delay
                viewModelScope.launch {
                    delay(2000)
                    bindService()
                }
            }
        } catch (e: Exception) {
            // An exception is only logged; unlike a false result, it schedules no retry.
            Log.e(TAG, "? Exception binding service", e)
        }
    }
    
    fun playMusic(music: Music) {
        Log.d(TAG, "?? playMusic called for: ${music.title}")
        // Set before any service call, so the UI shows the requested track even while it waits in
        // the queue.
        _currentMusic.value = music
        
        if (isBound && musicService != null) {
            playMusicNow(music)
        } else {
            Log.d(TAG, "? Service not ready, queuing music")
            // Only the latest request is kept; a newer call replaces a track still waiting.
            pendingMusic = music
            if (!isBound) {
                bindService()
            }
        }
    }
    
    private fun playMusicNow(music: Music) {
        Log.d(TAG, "?? Actually playing: ${music.title}")
        try {
            musicService?.playMusic(music)
            
            // Update duration after a short delay
            viewModelScope.launch {
                // Reads duration after 1500 ms; if the service still reports nothing positive,
                // _duration keeps its old value.
                delay(1500)
                updateDuration()
            }
        } catch (e: Exception) {
            Log.e(TAG, "? Error playing music", e)
        }
    }
    
    fun playPause() {
        Log.d(TAG, "?? playPause called, current state: ${_isPlaying.value}")
        musicService?.let { service ->
            try {
                // Asks the service instead of _isPlaying, so the toggle follows the real player
                // state.
                if (service.isPlaying()) {
                    Log.d(TAG, "?? Pausing")
                    service.pause()
                    _isPlaying.value = false
                } else {
                    Log.d(TAG, "?? Resuming")
                    service.resume()
                    _isPlaying.value = true
                    // The polling loop ended when playback paused, so resuming has to start it
                    // again.
                    startPositionTracking()
                }
            } catch (e: Exception) {
                Log.e(TAG, "? Error in playPause", e)
            }
        } ?: Log.e(TAG, "? Service is null in playPause")
    }
    
    fun seekTo(position: Int) {
        Log.d(TAG, "? Seeking to: $position")
        try {
            musicService?.seekTo(position)
            // The flow is set even when musicService is null, so the position shown can move
            // without a service.
            _currentPosition.value = position
        } catch (e: Exception) {
            Log.e(TAG, "? Error seeking", e)
        }
    }

    fun setPlaylist(musicList: List<Music>, startIndex: Int = 0, playNow: Boolean = true) {
        Log.d(TAG, "?? Setting playlist with ${musicList.size} songs, starting at $startIndex, playNow: $playNow")
        _currentPlaylist.value = musicList
        musicService?.setPlaylist(musicList, startIndex, playNow)
        // Only an index inside the list changes the current track. For a 3-song list, an index of
        // 3 or -1 leaves _currentMusic unchanged.
        if (playNow && startIndex in musicList.indices) {
            _currentMusic.value = musicList[startIndex]
        }
    }
    
    fun playNext() {
        Log.d(TAG, "?? playNext called")
        musicService?.playNext()
    }
    
    fun playPrevious() {
        Log.d(TAG, "?? playPrevious called")
        musicService?.playPrevious()
    }

    fun toggleShuffle() {
        musicService?.toggleShuffle()
    }

    fun toggleRepeat() {
        musicService?.toggleRepeat()
    }

    /**
     * Builds a new set on each call. From {4, 7}, toggling 7 gives {4} and toggling 9 gives {4, 7,
     * 9}.
     */
    fun toggleFavorite(musicId: Long) {
        val currentFavorites = _favoriteMusicIds.value.toMutableSet()
        if (currentFavorites.contains(musicId)) {
            currentFavorites.remove(musicId)
        } else {
            currentFavorites.add(musicId)
        }
        _favoriteMusicIds.value = currentFavorites
    }

    fun deleteMusic(music: Music, context: Context, musicViewModel: MusicViewModel): Boolean {
        return try {
            val success = MusicRepository(context).deleteMusic(music)
            // Playlist and playback state change only if the repository reports that the delete
            // succeeded.
            if (success) {
                val updatedPlaylist = _currentPlaylist.value.toMutableList()
                updatedPlaylist.removeAll { it.id == music.id }

                val currentPlaying = _currentMusic.value
                val isDeletingCurrent = currentPlaying?.id == music.id

                if (isDeletingCurrent) {
                    if (updatedPlaylist.isNotEmpty()) {
                        // The service moves to the next track. The track then read from
                        // _currentMusic is looked up by id in the shortened list and passed as the
                        // index, with playNow false.
                        playNext()
                        // Update playlist to ensure consistency
                        val newCurrentMusic = _currentMusic.value
                        val newIndex = updatedPlaylist.indexOfFirst { it.id == newCurrentMusic?.id }
                        setPlaylist(updatedPlaylist, newIndex, false)
                    } else {
                        // Nothing is left to play. An index of -1 lies outside the empty list, so
                        // setPlaylist leaves _currentMusic as the null set here.
                        musicService?.pause()
                        _currentMusic.value = null
                        setPlaylist(emptyList(), -1, false)
                    }
                } else {
                    // Keeps the playing track's place in the shortened list. Playing C in [A, B,
                    // C] and deleting A gives [B, C] with index 1; with nothing playing the index
                    // is -1.
                    val currentIndex = updatedPlaylist.indexOfFirst { it.id == currentPlaying?.id }
                    setPlaylist(updatedPlaylist, currentIndex, false)
                }

                // The other ViewModel is updated only after this one's state is settled.
                musicViewModel.removeMusic(music.id)
                musicViewModel.loadMusic()
            }
            success
        } catch (e: Exception) {
            Log.e(TAG, "Error deleting music", e)
            // An exception gives false, the same result as a failed repository delete.
            false
        }
    }

    fun setAsRingtone(music: Music, context: Context): Boolean {
        return try {
            // Without the write-settings permission this returns false and does not try to set the
            // ringtone; the user must grant that permission in system settings.
            if (Settings.System.canWrite(context)) {
                RingtoneManager.setActualDefaultRingtoneUri(
                    context,
                    RingtoneManager.TYPE_RINGTONE,
                    music.uri
                )
                true
            } else {
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error setting ringtone", e)
            false
        }
    }
    
    /**
     * Called after play, on track change and after the delayed refresh; a duration of 0 or less is
     * ignored, so the previous value stays.
     */
    private fun updateDuration() {
        try {
            musicService?.let { service ->
                val dur = service.getDuration()
                if (dur > 0) {
                    _duration.value = dur
                    Log.d(TAG, "?? Duration updated: $dur ms")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "? Error updating duration", e)
        }
    }
    
    /**
     * Polls every 500 ms and checks _isPlaying before each poll, so the loop ends on the first
     * check after a pause. An exception in one poll is logged and the loop goes on. viewModelScope
     * cancels the loop when the ViewModel is cleared.
     */
    private fun startPositionTracking() {
        viewModelScope.launch {
            while (_isPlaying.value) {
                try {
                    musicService?.let { service ->
                        _currentPosition.value = service.getCurrentPosition()
                        // Update duration if it wasn't set
                        if (_duration.value == 0) {
                            // A fallback for when duration was never set; unlike updateDuration,
                            // it accepts any value the service returns.
                            _duration.value = service.getDuration()
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error tracking position", e)
                }
                delay(500)
            }
        }
    }
    
    override fun onCleared() {
        Log.d(TAG, "?? ViewModel cleared")
        try {
            // unbindService is skipped unless a bind went through, whether or not it has connected.
            // A retry or reconnect still waiting is cancelled with viewModelScope.
            if (isBindRequested) {
                // The service was also started, and a started service keeps running after
                // unbinding until it is stopped.
                getApplication<Application>().unbindService(serviceConnection)
                isBound = false
                isBindRequested = false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error unbinding service", e)
        }
        super.onCleared()
    }
}
