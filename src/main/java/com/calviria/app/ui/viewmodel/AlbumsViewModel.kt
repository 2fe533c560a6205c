package com.calviria.app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calviria.app.data.repository.GalleryRepository
import com.calviria.app.data.repository.PhotoAlbum
import com.calviria.app.data.repository.SmartAlbum
import com.calviria.app.data.repository.SmartAlbumType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The device albums (one per bucket) and the smart collections, loaded again by each screen that
 * shows them. Events and places show first; the people album, found by the slower face scan, is
 * appended when it has photos (the last one found stays until then).
 */
class AlbumsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = GalleryRepository(application)

    private val _albums = MutableStateFlow<List<PhotoAlbum>>(emptyList())
    val albums: StateFlow<List<PhotoAlbum>> = _albums.asStateFlow()

    private val _smartAlbums = MutableStateFlow<List<SmartAlbum>>(emptyList())
    val smartAlbums: StateFlow<List<SmartAlbum>> = _smartAlbums.asStateFlow()

    fun loadAlbums() {
        viewModelScope.launch {
            _albums.value = repository.getAllPhotoAlbums()
            val smartAlbums = repository.getSmartAlbums()
            _smartAlbums.value = smartAlbums + _smartAlbums.value.filter { it.type == SmartAlbumType.PEOPLE }
            _smartAlbums.value = smartAlbums + listOfNotNull(repository.scanForPeople())
        }
    }
}
