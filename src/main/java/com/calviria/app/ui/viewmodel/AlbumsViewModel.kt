package com.calviria.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calviria.app.data.repository.GalleryRepository
import com.calviria.app.data.repository.PhotoAlbum
import com.calviria.app.data.repository.SmartAlbum
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The device albums (one per bucket) and the smart collections, loaded once when created. Events
 * and places show first; the people album, found by the slower face scan, is appended when it has
 * photos.
 */
class AlbumsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = GalleryRepository(application)

    private val _albums = MutableStateFlow<List<PhotoAlbum>>(emptyList())
    val albums: StateFlow<List<PhotoAlbum>> = _albums.asStateFlow()

    private val _smartAlbums = MutableStateFlow<List<SmartAlbum>>(emptyList())
    val smartAlbums: StateFlow<List<SmartAlbum>> = _smartAlbums.asStateFlow()

    init {
        viewModelScope.launch {
            _albums.value = repository.getAllPhotoAlbums()
            _smartAlbums.value = repository.getSmartAlbums()
            repository.scanForPeople()?.let { people -> _smartAlbums.value = _smartAlbums.value + people }
        }
    }
}
