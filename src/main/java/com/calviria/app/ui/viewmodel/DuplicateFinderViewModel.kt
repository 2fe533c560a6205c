package com.calviria.app.ui.viewmodel

import android.app.Application
import android.content.IntentSender
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calviria.app.data.repository.DeleteResult
import com.calviria.app.data.repository.GalleryRepository
import com.calviria.app.data.repository.deletePhotoToRecycleBin
import com.calviria.app.util.DuplicateDetector
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Scans the media store's photos for duplicate groups and deletes the photos the user selects in
 * a group. Selections are photo ids as strings; a scan starts as soon as the model is created.
 */
class DuplicateFinderViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = GalleryRepository(application)
    private val detector = DuplicateDetector(application)

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _duplicateGroups = MutableStateFlow<List<DuplicateDetector.DuplicateGroup>>(emptyList())
    val duplicateGroups: StateFlow<List<DuplicateDetector.DuplicateGroup>> = _duplicateGroups.asStateFlow()

    private val _selectedPhotos = MutableStateFlow<Set<String>>(emptySet())
    val selectedPhotos: StateFlow<Set<String>> = _selectedPhotos.asStateFlow()

    // Bytes freed if all but one photo of every group were deleted.
    private val _potentialSavings = MutableStateFlow(0L)
    val potentialSavings: StateFlow<Long> = _potentialSavings.asStateFlow()

    // A delete the system must confirm; the screen launches it and scans again afterwards.
    private val _permissionRequest = MutableSharedFlow<IntentSender>()
    val permissionRequest: SharedFlow<IntentSender> = _permissionRequest.asSharedFlow()

    init {
        scan()
    }

    fun scan() {
        viewModelScope.launch {
            _isScanning.value = true
            val groups = withContext(Dispatchers.IO) {
                detector.findDuplicates(repository.getAllPhotos())
            }
            _duplicateGroups.value = groups
            _potentialSavings.value = detector.calculatePotentialSavings(groups)
            // Drops selections of photos that are no longer in any group.
            val ids = groups.flatMap { group -> group.photos.map { it.id.toString() } }.toSet()
            _selectedPhotos.value = _selectedPhotos.value intersect ids
            _isScanning.value = false
        }
    }

    fun togglePhotoSelection(photoId: String) {
        val selected = _selectedPhotos.value
        _selectedPhotos.value = if (photoId in selected) selected - photoId else selected + photoId
    }

    /**
     * Deletes the group's selected photos through the smart delete (backup to the recycle bin
     * first), then scans again.
     */
    fun applyDeleteAction(group: DuplicateDetector.DuplicateGroup) {
        val toDelete = group.photos.filter { it.id.toString() in _selectedPhotos.value }
        if (toDelete.isEmpty()) return
        viewModelScope.launch {
            toDelete.forEach { photo ->
                val result = withContext(Dispatchers.IO) { repository.deletePhotoToRecycleBin(photo) }
                if (result is DeleteResult.RequiresPermission) {
                    _permissionRequest.emit(result.intentSender)
                }
            }
            scan()
        }
    }
}
