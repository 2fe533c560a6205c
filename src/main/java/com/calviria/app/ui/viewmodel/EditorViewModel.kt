/*
 * Runs one photo-editing session: it decodes a photo from its content URI on the IO dispatcher,
 * keeps that bitmap as an untouched original, and re-renders a preview from it on the Default
 * dispatcher whenever a tonal, filter, rotation or detail setting changes. Each setting lives in
 * its own StateFlow for the UI, and every render reads the current values of all of them, so the
 * order in which settings change does not matter. Crop, text and stickers are not drawn into the
 * preview; they are laid over the latest preview only when saving. Saving first waits for the
 * pending render, then writes through the repository.
 */
package com.calviria.app.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.calviria.app.data.model.CropRect
import com.calviria.app.data.model.EditorState
import com.calviria.app.data.model.FilterType
import com.calviria.app.data.model.Photo
import com.calviria.app.data.model.StickerOverlay
import com.calviria.app.data.model.TextFontStyle
import com.calviria.app.data.model.TextOverlay
import com.calviria.app.data.repository.GalleryRepository
import com.calviria.app.utils.ImageEditor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditorViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * Set only by loadPhoto, with every setting zeroed; the separate flows below hold the live
     * values that renders and hasChanges read.
     */
    private val _editorState = MutableStateFlow<EditorState?>(null)
    val editorState: StateFlow<EditorState?> = _editorState.asStateFlow()
    
    /**
     * Every render starts from this bitmap, so edits never stack on earlier results; it is null
     * when no photo is loaded or decoding failed.
     */
    private val _originalBitmap = MutableStateFlow<Bitmap?>(null)
    val originalBitmap: StateFlow<Bitmap?> = _originalBitmap.asStateFlow()
    
    /**
     * Replaced by each finished render and reset to the original by resetAdjustments;
     * applyCropAndOverlays builds the saved image from it.
     */
    private val _previewBitmap = MutableStateFlow<Bitmap?>(null)
    val previewBitmap: StateFlow<Bitmap?> = _previewBitmap.asStateFlow()
    
    /**
     * Shared by loading, rendering and saving, so whichever of them ran last decides the value.
     */
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()
    
    // تعديلات مختلفة
    private val _brightness = MutableStateFlow(0f)
    /**
     * Brightness, contrast and saturation are each clamped to -100..100 by their setters, and 0 is
     * the neutral value hasChanges tests against.
     */
    val brightness: StateFlow<Float> = _brightness.asStateFlow()
    
    private val _contrast = MutableStateFlow(0f)
    val contrast: StateFlow<Float> = _contrast.asStateFlow()
    
    private val _saturation = MutableStateFlow(0f)
    val saturation: StateFlow<Float> = _saturation.asStateFlow()
    
    private val _filter = MutableStateFlow(FilterType.NONE)
    val filter: StateFlow<FilterType> = _filter.asStateFlow()
    
    /**
     * Accumulates across rotate calls, kept below 360 in magnitude.
     */
    private val _rotation = MutableStateFlow(0f)
    val rotation: StateFlow<Float> = _rotation.asStateFlow()
    
    /**
     * Null means no crop.
     */
    private val _cropRect = MutableStateFlow<CropRect?>(null)
    val cropRect: StateFlow<CropRect?> = _cropRect.asStateFlow()
    
    // تعديلات متقدمة
    private val _pop = MutableStateFlow(0f)
    /**
     * Pop, sharpen and denoise are clamped to 0..100 by their setters, with 0 as neutral.
     */
    val pop: StateFlow<Float> = _pop.asStateFlow()
    
    private val _sharpen = MutableStateFlow(0f)
    val sharpen: StateFlow<Float> = _sharpen.asStateFlow()
    
    private val _denoise = MutableStateFlow(0f)
    val denoise: StateFlow<Float> = _denoise.asStateFlow()
    
    // Overlays (نصوص وملصقات)
    private val _textOverlays = MutableStateFlow<List<TextOverlay>>(emptyList())
    val textOverlays: StateFlow<List<TextOverlay>> = _textOverlays.asStateFlow()
    
    private val _stickerOverlays = MutableStateFlow<List<StickerOverlay>>(emptyList())
    val stickerOverlays: StateFlow<List<StickerOverlay>> = _stickerOverlays.asStateFlow()
    
    private val repository = GalleryRepository(application)

    // The render under way, cancelled by the next one so an older result never lands after it
    private var previewJob: Job? = null
    
    /**
     * A failed decode still sets editorState and leaves both bitmaps null; resetAdjustments then
     * zeroes every setting and copies the original into the preview without rendering.
     */
    fun loadPhoto(photo: Photo) {
        viewModelScope.launch {
            _isProcessing.value = true
            try {
                val bitmap = loadBitmapFromUri(photo.uri)
                _originalBitmap.value = bitmap
                _previewBitmap.value = bitmap
                _editorState.value = EditorState(photo, 0f, 0f, 0f, FilterType.NONE, 0f, null)
                resetAdjustments()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                _isProcessing.value = false
            }
        }
    }
    
    /**
     * Returns null when the resolver gives no stream, the decoder cannot read it or anything
     * throws; use closes the stream either way.
     */
    private suspend fun loadBitmapFromUri(uri: Uri): Bitmap? {
        return withContext(Dispatchers.IO) {
            try {
                getApplication<Application>().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
        }
    }
    
    /**
     * Like every setter that calls updatePreview, this stores the clamped value first so the
     * render it starts reads it.
     */
    fun adjustBrightness(value: Float) {
        _brightness.value = value.coerceIn(-100f, 100f)
        updatePreview()
    }
    
    fun adjustContrast(value: Float) {
        _contrast.value = value.coerceIn(-100f, 100f)
        updatePreview()
    }
    
    fun adjustSaturation(value: Float) {
        _saturation.value = value.coerceIn(-100f, 100f)
        updatePreview()
    }
    
    fun applyFilter(filterType: FilterType) {
        _filter.value = filterType
        updatePreview()
    }
    
    fun rotate(degrees: Float) {
        // Kotlin's % keeps the sign of the dividend: 270 + 180 gives 450 % 360 = 90, while -90 +
        // -90 stays -180.
        _rotation.value = (_rotation.value + degrees) % 360f
        updatePreview()
    }
    
    /**
     * Crop is not part of the preview. It is applied only in applyCropAndOverlays(), so this
     * triggers no re-render.
     */
    fun setCropRect(rect: CropRect?) {
        _cropRect.value = rect
    }
    
    fun adjustPop(value: Float) {
        _pop.value = value.coerceIn(0f, 100f)
        updatePreview()
    }
    
    fun adjustSharpen(value: Float) {
        _sharpen.value = value.coerceIn(0f, 100f)
        updatePreview()
    }
    
    fun adjustDenoise(value: Float) {
        _denoise.value = value.coerceIn(0f, 100f)
        updatePreview()
    }
    
    /**
     * Renders from the original with all current settings except crop; each call cancels the
     * render before it, so only the newest settings reach the preview.
     */
    private fun updatePreview() {
        previewJob?.cancel()
        previewJob = viewModelScope.launch {
            _isProcessing.value = true
            try {
                // With no original loaded nothing is rendered, the preview stays as it is and the
                // flag is cleared.
                _originalBitmap.value?.let { original ->
                    val preview = withContext(Dispatchers.Default) {
                        ImageEditor.applyAllEdits(
                            original,
                            _brightness.value,
                            _contrast.value,
                            _saturation.value,
                            _filter.value,
                            _rotation.value,
                            _pop.value,
                            _sharpen.value,
                            _denoise.value
                        )
                    }
                    // Reached only if this job was not cancelled, since withContext throws on
                    // return once its caller is cancelled, so a superseded result is dropped.
                    _previewBitmap.value = preview
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // A render cancelled by a newer one leaves the flag to that one
                if (isActive) _isProcessing.value = false
            }
        }
    }
    
    /**
     * Launches no render, because zeroed settings match the original; text and sticker overlays
     * are kept.
     */
    fun resetAdjustments() {
        _brightness.value = 0f
        _contrast.value = 0f
        _saturation.value = 0f
        _filter.value = FilterType.NONE
        _rotation.value = 0f
        _cropRect.value = null
        _pop.value = 0f
        _sharpen.value = 0f
        _denoise.value = 0f
        _previewBitmap.value = _originalBitmap.value
    }
    
    /**
     * Runs on the caller's thread; returns null when there is no preview, otherwise the preview
     * cropped by cropRect if one is set, then overlaid with the current text and stickers.
     */
    fun applyCropAndOverlays(): Bitmap? {
        return _previewBitmap.value?.let { bitmap ->
            // تطبيق القص إذا كان موجوداً
            val croppedBitmap = _cropRect.value?.let { rect ->
                ImageEditor.cropBitmap(bitmap, rect.left, rect.top, rect.right, rect.bottom)
            } ?: bitmap
            
            // تطبيق النصوص والملصقات
            ImageEditor.applyOverlays(
                croppedBitmap,
                _textOverlays.value,
                _stickerOverlays.value
            )
        }
    }
    
    /**
     * Callbacks run on the view model scope; onError fires for a missing bitmap, a null URI from
     * the repository or any exception.
     */
    fun savePhoto(onSuccess: () -> Unit, onError: () -> Unit) {
        viewModelScope.launch {
            // The preview of the latest settings, once its render is done
            previewJob?.join()
            _isProcessing.value = true
            try {
                val bitmap = applyCropAndOverlays()
                if (bitmap != null) {
                    val uri = repository.savePhoto(bitmap)
                    if (uri != null) {
                        onSuccess()
                    } else {
                        onError()
                    }
                } else {
                    onError()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                onError()
            } finally {
                _isProcessing.value = false
            }
        }
    }
    
    /**
     * Rotation is compared after the modulo, so four 90-degree turns count as no change.
     */
    fun hasChanges(): Boolean {
        return _brightness.value != 0f ||
               _contrast.value != 0f ||
               _saturation.value != 0f ||
               _filter.value != FilterType.NONE ||
               _rotation.value != 0f ||
               _cropRect.value != null ||
               _pop.value != 0f ||
               _sharpen.value != 0f ||
               _denoise.value != 0f ||
               _textOverlays.value.isNotEmpty() ||
               _stickerOverlays.value.isNotEmpty()
    }
    
    /**
     * The id is not passed here, so it comes from TextOverlay's own default; new text starts at x
     * = 0.5, y = 0.5.
     */
    fun addTextOverlay(text: String) {
        val newOverlay = TextOverlay(text = text, x = 0.5f, y = 0.5f)
        _textOverlays.value = _textOverlays.value + newOverlay
    }
    
    /**
     * An id that matches nothing yields an equal list, which StateFlow does not re-emit.
     */
    fun updateTextOverlayPosition(id: String, x: Float, y: Float) {
        _textOverlays.value = _textOverlays.value.map { overlay ->
            if (overlay.id == id) {
                overlay.copy(x = x, y = y)
            } else {
                overlay
            }
        }
    }
    
    /**
     * A null argument keeps that field's current value, so no field can be set to null through
     * this method.
     */
    fun updateTextOverlay(
        id: String,
        text: String? = null,
        color: Long? = null,
        size: Float? = null,
        fontStyle: TextFontStyle? = null,
        isBold: Boolean? = null,
        isItalic: Boolean? = null
    ) {
        _textOverlays.value = _textOverlays.value.map { overlay ->
            if (overlay.id == id) {
                overlay.copy(
                    text = text ?: overlay.text,
                    color = color ?: overlay.color,
                    size = size ?: overlay.size,
                    fontStyle = fontStyle ?: overlay.fontStyle,
                    isBold = isBold ?: overlay.isBold,
                    isItalic = isItalic ?: overlay.isItalic
                )
            } else {
                overlay
            }
        }
    }
    
    /**
     * Removes every entry carrying this id; an unknown id changes nothing.
     */
    fun removeTextOverlay(id: String) {
        _textOverlays.value = _textOverlays.value.filter { it.id != id }
    }
    
    /**
     * Starts at x = 0.5, y = 0.5 like new text, with the id taken from StickerOverlay's default.
     */
    fun addStickerOverlay(emoji: String) {
        val newOverlay = StickerOverlay(emoji = emoji, x = 0.5f, y = 0.5f)
        _stickerOverlays.value = _stickerOverlays.value + newOverlay
    }
    
    /**
     * Only the matching sticker is copied with the new position; the others are kept as the same
     * objects.
     */
    fun updateStickerOverlayPosition(id: String, x: Float, y: Float) {
        _stickerOverlays.value = _stickerOverlays.value.map { overlay ->
            if (overlay.id == id) {
                overlay.copy(x = x, y = y)
            } else {
                overlay
            }
        }
    }
    
    fun removeStickerOverlay(id: String) {
        _stickerOverlays.value = _stickerOverlays.value.filter { it.id != id }
    }
}
