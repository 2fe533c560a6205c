// Stand-in for ML Kit face detection (ML Kit is not served): only the members that
// GalleryRepository.scanForPeople calls. The detection itself is handed to android.media.FaceDetector.
package com.google.mlkit.vision.face

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class FaceDetectorOptions private constructor(val performanceMode: Int, val minFaceSize: Float) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var minFaceSize = 0.1f
        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }
        fun build() = FaceDetectorOptions(performanceMode, minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}

/** One face found; [eyesDistance] is in pixels of the processed image. */
class Face internal constructor(val eyesDistance: Float)

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) {
    private val maxFaces = if (options.performanceMode == FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE) 10 else 3

    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(detect(image))

    /** Nothing native is held here: each detection makes and drops its own android.media.FaceDetector. */
    fun close() = Unit

    private fun detect(image: InputImage): List<Face> {
        // android.media.FaceDetector wants an upright RGB_565 bitmap of even width
        val upright = if (image.rotationDegrees % 360 == 0) image.bitmap else Bitmap.createBitmap(
            image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height,
            Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true
        )
        val width = upright.width - upright.width % 2
        if (width <= 0 || upright.height <= 0) return emptyList()
        val rgb = Bitmap.createBitmap(width, upright.height, Bitmap.Config.RGB_565)
        Canvas(rgb).drawBitmap(upright, 0f, 0f, null)
        val found = arrayOfNulls<android.media.FaceDetector.Face>(maxFaces)
        val count = android.media.FaceDetector(width, rgb.height, maxFaces).findFaces(rgb, found)
        rgb.recycle()
        // A face is about twice as wide as the distance between the eyes
        val minWidth = options.minFaceSize * width
        return found.take(count).filterNotNull()
            .filter { it.eyesDistance() * 2 >= minWidth }
            .map { Face(it.eyesDistance()) }
    }
}
