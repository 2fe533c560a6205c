package com.calviria.app.ui.viewmodel

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calviria.app.data.model.Photo
import com.calviria.app.data.model.PhotoGroup
import com.calviria.app.data.model.SortOption
import com.calviria.app.data.repository.DeleteResult
import com.calviria.app.data.repository.GalleryRepository
import com.calviria.app.data.repository.HideResult
import com.calviria.app.data.repository.UserPreferencesRepository
import com.calviria.app.data.repository.deletePhotoToRecycleBin
import com.calviria.app.data.repository.hidePhotoInVault
// The extensions are the fuller versions; the same-named members would shadow them
import com.calviria.app.data.repository.permanentlyDeletePhoto as deletePhotoForever
import com.calviria.app.data.repository.permanentlyDeletePhotos as deletePhotosForever
import java.util.Date
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class GalleryViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = GalleryRepository(application)

    private val _photos = MutableStateFlow<List<Photo>>(emptyList())
    val photos: StateFlow<List<Photo>> = _photos.asStateFlow()

    private val _photoGroups = MutableStateFlow<List<PhotoGroup>>(emptyList())
    val photoGroups: StateFlow<List<PhotoGroup>> = _photoGroups.asStateFlow()

    // Search results (separate from grouped photos)
    private val _searchResults = MutableStateFlow<List<Photo>>(emptyList())
    val searchResults: StateFlow<List<Photo>> = _searchResults.asStateFlow()

    private val _videos = MutableStateFlow<List<Photo>>(emptyList())
    val videos: StateFlow<List<Photo>> = _videos.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _selectedPhoto = MutableStateFlow<Photo?>(null)
    val selectedPhoto: StateFlow<Photo?> = _selectedPhoto.asStateFlow()

    private val _selectedPhotos = MutableStateFlow<Set<Long>>(emptySet())
    val selectedPhotos: StateFlow<Set<Long>> = _selectedPhotos.asStateFlow()

    private val _isSelectionMode = MutableStateFlow(false)
    val isSelectionMode: StateFlow<Boolean> = _isSelectionMode.asStateFlow()

    private val _groupByDate = MutableStateFlow(true)
    val groupByDate: StateFlow<Boolean> = _groupByDate.asStateFlow()

    private val _sortOption = MutableStateFlow(SortOption.DATE_DESC)
    val sortOption: StateFlow<SortOption> = _sortOption.asStateFlow()

    // Search state
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _isSearchActive = MutableStateFlow(false)
    val isSearchActive: StateFlow<Boolean> = _isSearchActive.asStateFlow()

    /**
     * This has no replay and no buffer. An IntentSender emitted while nothing is collecting is
     * dropped, and the pending fields stay set until onPermissionResult runs.
     */
    private val _permissionRequest = MutableSharedFlow<IntentSender>()
    val permissionRequest = _permissionRequest.asSharedFlow()

    private val userPreferencesRepository = UserPreferencesRepository(application)
    /**
     * This is derived from vaultPin in init, where a null or empty pin counts as not set up. It
     * starts false so that a hide requested before the first preference value arrives asks for
     * setup instead.
     */
    private val _isVaultSetup = MutableStateFlow(false) // Default to false (safe)

    // Kept until the Gallery collects it: hiding is also offered on the detail screen, where nothing collects
    private val _vaultSetupRequired = Channel<Unit>(Channel.CONFLATED)
    val vaultSetupRequired = _vaultSetupRequired.receiveAsFlow()

    // We need to know WHICH photo triggered the request so we can retry
    private var _pendingPhoto: Photo? = null

    // Track what action to retry after permission
    private enum class PendingAction { HIDE, DELETE, EMPTY_BIN, MULTIPLE_DELETE }
    private var _pendingAction: PendingAction? = null

    // For batch operations like emptyRecycleBin
    private var _pendingPhotos: List<Photo>? = null

    init {
        reloadAllPhotos()

        viewModelScope.launch {
            // This runs for the lifetime of the ViewModel, so a PIN set or cleared later updates
            // _isVaultSetup.
            userPreferencesRepository.vaultPin.collect { vaultPin ->
                // Check if user has completed setup (PIN set)
                if (vaultPin == null || vaultPin.isEmpty()) {
                    // User hasn't touched hide feature yet -> Reset to false
                    _isVaultSetup.value = false
                } else {
                    // User has set up PIN -> Set to true
                    _isVaultSetup.value = true
                }
            }
        }
    }
    private fun reloadAllPhotos() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // Load ALL photos (recent, hidden/vault and the recycle bin's backups)
                // We store hidden and recycled photos in _photos so the Vault and the Recycle Bin see them,
                // but we filter them out in updatePhotoGroups() so they don't show on the main screen.
                val recentPhotos = repository.getAllPhotos()
                val hiddenPhotos = repository.getHiddenPhotos()

                _photos.value = recentPhotos + hiddenPhotos + repository.getRecycledPhotos()
                updatePhotoGroups()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // This is reset in finally so a failed load cannot leave the spinner on. On an
                // exception _photos keeps its previous value.
                _isLoading.value = false
            }
        }
    }

    fun loadPhotos() {
        reloadAllPhotos()
    }

    fun loadVideos() {
        viewModelScope.launch {
            try {
                _videos.value = repository.getVideos()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    // =================== PHOTO GROUPING ===================

    private fun updatePhotoGroups() {
        // Filter out hidden and deleted photos (don't show them in gallery)
        val visiblePhotos = _photos.value.filter { !it.isHidden && !it.isInRecycleBin }

        // An empty query means the grouped view. Any other text switches to the flat search list.
        val query = _searchQuery.value

        if (query.isNotEmpty()) {
            // If searching, show flat list of matching photos
            val matchingPhotos = visiblePhotos.filter { photo ->
                photo.name.contains(query, ignoreCase = true) ||
                        photo.location?.address?.contains(query, ignoreCase = true) == true ||
                        photo.dateTaken.toString().contains(query, ignoreCase = true)
            }
            // Search results follow the same sort option as the groups. Groups are emptied, so
            // only one of the two lists is non-empty at a time.
            _searchResults.value = repository.sortPhotos(matchingPhotos, _sortOption.value)
            _photoGroups.value = emptyList() // Clear groups when searching
        } else {
            // Normal grouped view
            val sortedPhotos = repository.sortPhotos(visiblePhotos, _sortOption.value)
            _searchResults.value = emptyList() // Clear search results
            // Grouping receives the already sorted list, so the order inside each group follows
            // _sortOption.
            _photoGroups.value = if (_groupByDate.value) {
                repository.groupPhotosByDate(sortedPhotos)
            } else {
                repository.groupPhotosByLocation(sortedPhotos)
            }
        }
    }

    /**
     * This flips between date and location grouping and rebuilds the groups at once.
     */
    fun toggleGroupBy() {
        _groupByDate.value = !_groupByDate.value
        updatePhotoGroups()
    }

    fun setSortOption(option: SortOption) {
        _sortOption.value = option
        updatePhotoGroups()
    }

    fun selectPhoto(photo: Photo) {
        _selectedPhoto.value = photo
    }

    fun clearSelection() {
        _selectedPhoto.value = null
    }

    fun deletePhoto(photo: Photo) {
        viewModelScope.launch {
            Log.d("GalleryViewModel", "deletePhoto called for: ${photo.name}")

            // SMART DELETE: Try to move to backup, then handle system permission
            val result = repository.deletePhotoToRecycleBin(photo)

            when (result) {
                is DeleteResult.Success -> {
                    // Successfully moved to recycle bin, original deleted
                    Log.d("GalleryViewModel", "Smart delete success - original deleted, backup in recycle bin")
                    // The copy is taken from the list entry, so other fields changed since the
                    // caller got photo are kept. deletedDate is the moment the delete succeeded.
                    _photos.value = _photos.value.map { p ->
                        if (p.id == photo.id) {
                            p.copy(isInRecycleBin = true, deletedDate = Date())
                        } else {
                            p
                        }
                    }
                    updatePhotoGroups()
                    // The reload lists the bin entry from its backup, since the original is gone
                    reloadAllPhotos()
                }
                is DeleteResult.RequiresPermission -> {
                    // Backup created, but need permission to delete original
                    Log.d("GalleryViewModel", "Smart delete requires permission")

                    // Optimistically mark as deleted (good UX)
                    _photos.value = _photos.value.map { p ->
                        if (p.id == photo.id) {
                            // The photo is marked before the system dialog so it leaves the grid
                            // at once. A denial in onPermissionResult only clears the pending
                            // fields, so the entry stays marked as recycled.
                            p.copy(isInRecycleBin = true, deletedDate = Date())
                        } else {
                            p
                        }
                    }
                    updatePhotoGroups()

                    // Set pending state for retry
                    _pendingPhoto = photo
                    _pendingAction = PendingAction.DELETE
                    _permissionRequest.emit(result.intentSender)
                }
                is DeleteResult.Error -> {
                    Log.e("GalleryViewModel", "Smart delete failed: ${result.message}")
                }
            }
        }
    }

    fun restorePhoto(photo: Photo) {
        viewModelScope.launch {
            // Write the backup back to the media store, as unhiding does, then drop it
            if (repository.unhidePhoto(photo, repository.recycleBinFile(photo))) {
                reloadAllPhotos()
            }
        }
    }

    fun permanentlyDeletePhoto(photo: Photo) {
        viewModelScope.launch {
            Log.d("GalleryViewModel", "permanentlyDeletePhoto called for: ${photo.name}")

            // A bin entry read from its backup is only the backup; one still marked from this
            // session's delete is also the media-store row, if that still exists.
            repository.recycleBinFile(photo).delete()
            val result = if (photo.isInRecycleBin && photo.uri.scheme == ContentResolver.SCHEME_FILE) {
                DeleteResult.Success
            } else {
                repository.deletePhotoForever(photo)
            }

            when (result) {
                is DeleteResult.Success -> {
                    Log.d("GalleryViewModel", "Delete Success for: ${photo.name}")
                    // Directly remove from displayed list
                    _photos.value = _photos.value.filter { it.id != photo.id }
                    updatePhotoGroups()
                }
                is DeleteResult.RequiresPermission -> {
                    Log.d("GalleryViewModel", "Delete requires permission for: ${photo.name}")
                    _pendingPhoto = photo
                    _pendingAction = PendingAction.DELETE
                    _permissionRequest.emit(result.intentSender)
                }
                is DeleteResult.Error -> {
                    Log.e("GalleryViewModel", "Delete failed: ${result.message}")
                }
            }
        }
    }

    fun emptyRecycleBin() {
        viewModelScope.launch {
            // The bin contents are captured now and reused for the permission retry. An empty bin
            // returns without calling the repository.
            val binPhotos = _photos.value.filter { it.isInRecycleBin }
            if (binPhotos.isEmpty()) return@launch

            Log.d("GalleryViewModel", "emptyRecycleBin called with ${binPhotos.size} photos")

            binPhotos.forEach { repository.recycleBinFile(it).delete() }
            val result = repository.deletePhotosForever(
                binPhotos.filter { it.uri.scheme == ContentResolver.SCHEME_CONTENT }
            )

            when (result) {
                is DeleteResult.Success -> {
                    Log.d("GalleryViewModel", "Batch delete succeeded")
                    _photos.value = _photos.value.filter { !it.isInRecycleBin }
                    updatePhotoGroups()
                }
                is DeleteResult.RequiresPermission -> {
                    Log.d("GalleryViewModel", "Batch delete requires permission")
                    // The batch is tracked in _pendingPhotos, not _pendingPhoto, and
                    // onPermissionResult accepts either one.
                    _pendingPhotos = binPhotos
                    _pendingAction = PendingAction.EMPTY_BIN
                    _permissionRequest.emit(result.intentSender)
                }
                is DeleteResult.Error -> {
                    Log.e("GalleryViewModel", "Batch delete failed: ${result.message}")
                }
            }
        }
    }

    fun hidePhoto(photo: Photo) {
        // 1. Safety Check: ask for vault setup instead of hiding
        if (!_isVaultSetup.value) {
            viewModelScope.launch { _vaultSetupRequired.send(Unit) }
            return
        }

        // 2. Proceed with Hiding
        viewModelScope.launch {
            val result = repository.hidePhotoInVault(photo)

            when (result) {
                is HideResult.Success -> {
                    // Refresh the menu so the photo disappears immediately.
                    reloadAllPhotos()
                }

                is HideResult.RequiresPermission -> {
                    // System needs permission to move the file
                    _pendingPhoto = photo
                    _pendingAction = PendingAction.HIDE
                    _permissionRequest.emit(result.intentSender)
                }

                is HideResult.Error -> {
                    Log.e("GalleryViewModel", "Hide failed: ${result.message}")
                }
            }
        }
    }

    /**
     * This consumes the pending state left by deletePhoto, permanentlyDeletePhoto, emptyRecycleBin,
     * deleteSelectedPhotos or hidePhoto. All three pending fields are cleared whether permission is
     * granted or denied, so a second call without a new request does nothing. A retry needs a
     * non-null action and either a single or a batch photo.
     */
    fun onPermissionResult(isGranted: Boolean) {
        Log.d("GalleryViewModel", "onPermissionResult: granted=$isGranted, action=$_pendingAction")

        // Batch actions only track _pendingPhotos, single actions track _pendingPhoto
        if (isGranted && (_pendingPhoto != null || _pendingPhotos != null) && _pendingAction != null) {
            // User accepted the system dialog! Retry the operation.
            when (_pendingAction) {
                PendingAction.HIDE -> {
                    Log.d("GalleryViewModel", "Processing HIDE after permission")
                    viewModelScope.launch { reloadAllPhotos() }
                }

                PendingAction.DELETE -> {
                    // User granted permission - retry the delete
                    // At this point, backup already exists, we just need to delete original
                    Log.d("GalleryViewModel", "Processing DELETE after permission - RETRYING delete")

                    // The photo is copied into a local before launching because _pendingPhoto is
                    // reset at the end of this function. DELETE is only ever set together with
                    // _pendingPhoto, so the non-null assertion holds for the callers here.
                    val photoToDelete = _pendingPhoto!!
                    viewModelScope.launch {
                        try {
                            // The original is deleted through its own URI. A result above zero
                            // means at least one row was removed. On success the photos are read
                            // again: a smart delete's backup stays in the recycle bin, a permanent
                            // delete already removed it.
                            val deleted = repository.contentResolver.delete(
                                photoToDelete.uri,
                                null, null
                            ) > 0

                            Log.d("GalleryViewModel", "Delete retry result: $deleted")

                            if (deleted) {
                                reloadAllPhotos()
                                Log.d("GalleryViewModel", "? Photo deleted successfully from storage")
                            } else {
                                Log.e("GalleryViewModel", "? Delete failed even after permission granted")
                            }
                        } catch (e: Exception) {
                            Log.e("GalleryViewModel", "Error during delete retry: ${e.message}", e)
                        }
                    }
                }

                PendingAction.EMPTY_BIN -> {
                    // Permission granted - proceed with batch delete
                    Log.d("GalleryViewModel", "Processing EMPTY_BIN after permission")
                    if (_pendingPhotos != null) {
                        viewModelScope.launch {
                            // Permission granted, delete all originals
                            var successCount = 0
                            _pendingPhotos!!.forEach { photo ->
                                try {
                                    val deleted = repository.contentResolver.delete(photo.uri, null, null) > 0
                                    if (deleted) successCount++
                                } catch (e: Exception) {
                                    Log.e("GalleryViewModel", "Failed to delete photo: ${e.message}")
                                }
                            }

                            Log.d("GalleryViewModel", "Deleted $successCount/${_pendingPhotos!!.size} photos")

                            // Read again, so a photo whose delete failed stays where storage keeps it
                            reloadAllPhotos()
                        }
                    }
                }

                PendingAction.MULTIPLE_DELETE -> {
                    Log.d("GalleryViewModel", "Processing MULTIPLE_DELETE after permission")
                    if (_pendingPhotos != null) {
                        viewModelScope.launch {
                            // User granted permission - delete selected photos
                            _pendingPhotos!!.forEach { photo ->
                                try {
                                    repository.contentResolver.delete(photo.uri, null, null)
                                } catch (e: Exception) {
                                    Log.e("GalleryViewModel", "Failed to delete: ${e.message}")
                                }
                            }

                            // Read again: the originals are gone, their backups stay in the recycle bin
                            reloadAllPhotos()
                        }
                    }
                }

                null -> {
                    Log.w("GalleryViewModel", "Pending action is null despite check")
                }
            }
            // Clear the pending state
            _pendingPhoto = null
            _pendingPhotos = null
            _pendingAction = null
        } else {
            // User denied or cancelled
            Log.w("GalleryViewModel", "Permission denied or no pending operation")
            _pendingPhoto = null
            _pendingPhotos = null
            _pendingAction = null
        }
    }

    fun unhidePhoto(photo: Photo) {
        viewModelScope.launch {
            // The list is reloaded only when the repository reports success. On false, the list is
            // left unchanged.
            if (repository.unhidePhoto(photo)) {
                reloadAllPhotos()
            }
        }
    }

    fun toggleFavorite(photo: Photo) {
        viewModelScope.launch {
            // Persisted in the media store, so a later reload reads it back
            _photos.value.find { it.id == photo.id }?.let { repository.setFavorite(it, !it.isFavorite) }
            // Toggle favorite status
            _photos.value = _photos.value.map { p ->
                if (p.id == photo.id) {
                    // This flips the flag on the current list entry p, not on the passed photo, so
                    // a stale Photo argument still toggles the latest state.
                    p.copy(isFavorite = !p.isFavorite)
                } else {
                    p
                }
            }
            updatePhotoGroups()
        }
    }

    // =================== MULTI-SELECTION ===================

    fun toggleSelectionMode() {
        // Leaving selection mode drops the selection. Entering it keeps whatever was already
        // selected.
        _isSelectionMode.value = !_isSelectionMode.value
        if (!_isSelectionMode.value) {
            _selectedPhotos.value = emptySet()
        }
    }

    fun togglePhotoSelection(photoId: Long) {
        // A fresh set is built because StateFlow only emits when the new value is unequal to the
        // old one. Mutating the current set in place would make them compare equal.
        val currentSelection = _selectedPhotos.value.toMutableSet()
        if (currentSelection.contains(photoId)) {
            currentSelection.remove(photoId)
        } else {
            currentSelection.add(photoId)
        }
        _selectedPhotos.value = currentSelection
    }

    fun selectAllPhotos() {
        // Select all visible photos (not hidden, not in recycle bin)
        val allPhotoIds = _photos.value
            .filter { !it.isHidden && !it.isInRecycleBin }
            .map { it.id }
            .toSet()
        // This uses the same visibility filter as updatePhotoGroups, so hidden and recycled ids
        // are never selected. It also turns selection mode on.
        _selectedPhotos.value = allPhotoIds
        _isSelectionMode.value = true
    }

    fun deselectAllPhotos() {
        _selectedPhotos.value = emptySet()
    }

    fun clearMultipleSelection() {
        _selectedPhotos.value = emptySet()
        _isSelectionMode.value = false
    }

    fun deleteSelectedPhotos() {
        viewModelScope.launch {
            val selectedIds = _selectedPhotos.value
            // Selected ids that no longer exist in _photos are skipped.
            val photosToDelete = _photos.value.filter { it.id in selectedIds }

            Log.d("GalleryViewModel", "Deleting ${photosToDelete.size} selected photos")

            // Backed up ones, and those of them whose original waits for the user's confirmation
            val recycledIds = mutableSetOf<Long>()
            val needPermission = mutableListOf<Photo>()
            var request: IntentSender? = null

            // Use smart delete for each selected photo
            photosToDelete.forEach { photo ->
                val result = repository.deletePhotoToRecycleBin(photo)

                when (result) {
                    is DeleteResult.Success -> {
                        recycledIds += photo.id
                    }
                    is DeleteResult.RequiresPermission -> {
                        recycledIds += photo.id
                        needPermission += photo
                        request = result.intentSender
                    }
                    is DeleteResult.Error -> {
                        Log.e("GalleryViewModel", "Failed to delete ${photo.name}: ${result.message}")
                    }
                }
            }

            // Mark the backed-up ones as deleted in UI (optimistic update)
            _photos.value = _photos.value.map { photo ->
                if (photo.id in recycledIds) {
                    photo.copy(isInRecycleBin = true, deletedDate = Date())
                } else {
                    photo
                }
            }
            updatePhotoGroups()
            clearMultipleSelection()
            reloadAllPhotos()

            if (needPermission.isNotEmpty()) {
                _pendingPhotos = needPermission
                _pendingAction = PendingAction.MULTIPLE_DELETE
                // One system dialog for them all where the media store can ask for several at once
                _permissionRequest.emit(
                    if (needPermission.size > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        MediaStore.createDeleteRequest(repository.contentResolver, needPermission.map { it.uri }).intentSender
                    } else request!!
                )
            }
        }
    }

    fun hideSelectedPhotos() {
        // 1. Safety Check: Don't hide if security is not set up
        if (!_isVaultSetup.value) {
            viewModelScope.launch {
                _vaultSetupRequired.send(Unit)
            }
            return
        }

        // 2. Proceed with Hiding
        viewModelScope.launch {
            val selectedIds = _selectedPhotos.value
            val photosToHide = _photos.value.filter { it.id in selectedIds }

            // Each hidePhoto call launches its own coroutine, so the selection is cleared below
            // without waiting for the hides. selectedIds was read first, so clearing cannot change
            // which photos are hidden.
            photosToHide.forEach { photo ->
                // We call the single hidePhoto function which handles the logic
                hidePhoto(photo)
            }

            // Exit selection mode
            clearMultipleSelection()
        }
    }

    fun shareSelectedPhotos(context: Context) {
        val selectedIds = _selectedPhotos.value
        val photosToShare = _photos.value.filter { it.id in selectedIds }

        // With nothing selected, no share sheet opens and the selection is kept.
        if (photosToShare.isEmpty()) return

        // Create list of URIs
        val uris = ArrayList(photosToShare.map { it.uri })

        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND_MULTIPLE
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            type = "image/*" // Sets the type to images
            // This lets the receiving app read the content URIs passed in EXTRA_STREAM.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // Open the system share menu
        context.startActivity(Intent.createChooser(shareIntent, "Share photos"))

        // Clear selection after sharing
        clearMultipleSelection()
    }

    fun isPhotoSelected(photoId: Long): Boolean {
        return _selectedPhotos.value.contains(photoId)
    }

    // =================== SEARCH ===================

    fun toggleSearchMode() {
        // Turning search off clears the query and regroups. Turning it on leaves the query and
        // groups untouched until text is entered.
        _isSearchActive.value = !_isSearchActive.value
        if (!_isSearchActive.value) {
            _searchQuery.value = ""
            updatePhotoGroups()
        }
    }

    fun updateSearchQuery(query: String) {
        // Each query change re-filters and re-sorts the whole photo list.
        _searchQuery.value = query
        updatePhotoGroups() // This will filter results
    }

    fun clearSearch() {
        _searchQuery.value = ""
        _isSearchActive.value = false
        updatePhotoGroups()
    }
}
