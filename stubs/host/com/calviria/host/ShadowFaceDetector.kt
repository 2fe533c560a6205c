// Stand-in for the device's face detector: Robolectric has no shadow for android.media.FaceDetector
// and its native part finds nothing there. This shadow finds faces from the bitmap's pixels alone
// (registered in robolectric.properties), by this rule:
// - a pixel is skin-coloured when red > 95, green > 40, blue > 20, red > green + 15 and green > blue;
// - a patch is a group of skin-coloured pixels joined side by side; a spot is a group of the other
//   pixels joined side by side that one patch closes in on every side and that holds a dark pixel
//   (red + green + blue < 150), such as an eye;
// - a patch that covers at least 2% of the picture and holds at least two spots is one face, its
//   middle at the middle of the patch, its eyes half the patch's width apart.
package com.calviria.host

import android.graphics.Bitmap
import android.graphics.Color
import android.media.FaceDetector
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(FaceDetector::class)
class ShadowFaceDetector {
    @RealObject
    private lateinit var realDetector: FaceDetector

    @Implementation
    fun findFaces(bitmap: Bitmap, faces: Array<FaceDetector.Face?>): Int {
        val width = bitmap.width
        val pixels = IntArray(width * bitmap.height).also { bitmap.getPixels(it, 0, width, 0, 0, width, bitmap.height) }
        val skin = BooleanArray(pixels.size) { i ->
            val (r, g, b) = pixels[i].let { listOf(Color.red(it), Color.green(it), Color.blue(it)) }
            r > 95 && g > 40 && b > 20 && r > g + 15 && g > b
        }
        val group = groups(skin, width)
        // For each group of other pixels, the patch closing it in (-1: the picture's edge or two patches)
        val closedIn = mutableMapOf<Int, Int>()
        val dark = mutableSetOf<Int>()
        for (i in pixels.indices) if (!skin[i]) {
            for (n in neighbours(i, width, pixels.size)) {
                if (n < 0) closedIn[group[i]] = -1
                else if (skin[n]) closedIn[group[i]] = if (closedIn.getOrDefault(group[i], group[n]) == group[n]) group[n] else -1
            }
            if (Color.red(pixels[i]) + Color.green(pixels[i]) + Color.blue(pixels[i]) < 150) dark += group[i]
        }
        val spots = closedIn.filter { (spot, patch) -> patch >= 0 && spot in dark }.values.groupingBy { it }.eachCount()
        val patches = pixels.indices.filter { skin[it] }.groupBy { group[it] }
            .filter { (patch, cells) -> cells.size >= pixels.size * 0.02 && (spots[patch] ?: 0) >= 2 }.values.toList()
        val count = minOf(patches.size, faces.size)
        for (i in 0 until count) {
            val xs = patches[i].map { it % width }
            val ys = patches[i].map { it / width }
            faces[i] = FaceDetector.Face::class.java.getDeclaredConstructor(FaceDetector::class.java)
                .apply { isAccessible = true }.newInstance(realDetector).also { face ->
                    set(face, "mConfidence", 0.6f)
                    set(face, "mEyesDist", (xs.max() - xs.min()) / 2f)
                    set(face, "mMidPointX", (xs.min() + xs.max()) / 2f)
                    set(face, "mMidPointY", (ys.min() + ys.max()) / 2f)
                }
        }
        return count
    }

    private fun set(face: FaceDetector.Face, field: String, value: Float) {
        FaceDetector.Face::class.java.getDeclaredField(field).apply { isAccessible = true }.setFloat(face, value)
    }

    /** The pixels beside pixel [i] (left, right, above, below); -1 past the picture's edge. */
    private fun neighbours(i: Int, width: Int, size: Int) = listOf(
        if (i % width > 0) i - 1 else -1, if (i % width < width - 1) i + 1 else -1,
        if (i >= width) i - width else -1, if (i + width < size) i + width else -1
    )

    /** Numbers the groups of pixels of one kind ([skin] or not) joined side by side: each pixel's group. */
    private fun groups(skin: BooleanArray, width: Int): IntArray {
        val group = IntArray(skin.size) { -1 }
        var count = 0
        for (start in skin.indices) if (group[start] < 0) {
            val queue = ArrayDeque(listOf(start)).also { group[start] = count }
            while (queue.isNotEmpty()) {
                for (n in neighbours(queue.removeFirst(), width, skin.size)) {
                    if (n >= 0 && skin[n] == skin[start] && group[n] < 0) { group[n] = count; queue.add(n) }
                }
            }
            count++
        }
        return group
    }
}
