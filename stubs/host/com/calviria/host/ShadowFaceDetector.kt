// Stand-in for the device's face detector: Robolectric has no shadow for android.media.FaceDetector
// and its native part finds nothing there. This shadow answers, for the sample photos, what a
// device's detector finds in them (registered in robolectric.properties).
package com.calviria.host

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.FaceDetector
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(FaceDetector::class)
class ShadowFaceDetector {
    @RealObject
    private lateinit var realDetector: FaceDetector

    @Implementation
    fun findFaces(bitmap: Bitmap, faces: Array<FaceDetector.Face?>): Int {
        val count = minOf(facesBySize[bitmap.width to bitmap.height] ?: 0, faces.size)
        for (i in 0 until count) {
            faces[i] = FaceDetector.Face::class.java.getDeclaredConstructor(FaceDetector::class.java)
                .apply { isAccessible = true }.newInstance(realDetector).also { face ->
                    set(face, "mConfidence", 0.6f)
                    set(face, "mEyesDist", bitmap.width / 5f)
                    set(face, "mMidPointX", bitmap.width / 2f)
                    set(face, "mMidPointY", bitmap.height / 3f)
                }
        }
        return count
    }

    private fun set(face: FaceDetector.Face, field: String, value: Float) {
        FaceDetector.Face::class.java.getDeclaredField(field).apply { isAccessible = true }.setFloat(face, value)
    }

    companion object {
        /** The sample photos with people in them, and how many faces each shows. */
        private val FACES = mapOf("IMG_0004.jpg" to 1)
        private val facesBySize = mutableMapOf<Pair<Int, Int>, Int>()

        /** The detector sees pixels, not names: the sample photos are told apart by their size. */
        fun learnSamples(mediaDir: File) {
            facesBySize.clear()
            mediaDir.walkTopDown().filter { it.name in FACES }.forEach { file ->
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, bounds)
                facesBySize[bounds.outWidth to bounds.outHeight] = FACES.getValue(file.name)
            }
        }
    }
}
