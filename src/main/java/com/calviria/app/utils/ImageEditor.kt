package com.calviria.app.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import com.calviria.app.data.model.FilterType
import com.calviria.app.data.model.StickerOverlay
import com.calviria.app.data.model.TextFontStyle
import com.calviria.app.data.model.TextOverlay
import kotlin.math.roundToInt

/**
 * The photo editor's pixel work. Every function returns a new bitmap and leaves its input as it
 * is. Adjustments (brightness, contrast, saturation) run from -100 to 100 with 0 meaning
 * unchanged; pop, sharpen and denoise run from 0 (off) to 100.
 */
object ImageEditor {

    /**
     * Overlay sizes are given for a picture [OVERLAY_REFERENCE_WIDTH] units wide and scale with the
     * real width, so the editor's preview and the saved file place text at the same proportion.
     */
    const val OVERLAY_REFERENCE_WIDTH = 360f

    /** Sticker emoji size at scale 1, in the same units as [TextOverlay.size]. */
    const val STICKER_SIZE = 48f

    /**
     * Colour work (adjustments, pop, then the filter) in one ColorMatrix pass, then denoise and
     * sharpen on the pixels, then the rotation in degrees. With nothing set it returns [bitmap].
     */
    fun applyAllEdits(
        bitmap: Bitmap,
        brightness: Float,
        contrast: Float,
        saturation: Float,
        filter: FilterType,
        rotation: Float,
        pop: Float,
        sharpen: Float,
        denoise: Float
    ): Bitmap {
        var result = bitmap
        if (brightness != 0f || contrast != 0f || saturation != 0f || pop != 0f || filter != FilterType.NONE) {
            val offset = brightness / 100f * 128f
            val colors = chain(
                channels(1f, 1f, 1f, offset, offset, offset),
                contrastMatrix(1f + contrast / 100f),
                saturationMatrix(1f + saturation / 100f),
                saturationMatrix(1f + pop / 200f),
                contrastMatrix(1f + pop / 400f),
                filterMatrix(filter)
            )
            result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            Canvas(result).drawBitmap(bitmap, 0f, 0f, Paint().apply { colorFilter = ColorMatrixColorFilter(colors) })
        }
        if (denoise > 0f) result = blend(result, -denoise / 100f)
        if (sharpen > 0f) result = blend(result, sharpen / 100f * 2f)
        if (rotation % 360f != 0f) {
            val matrix = Matrix().apply { postRotate(rotation) }
            result = Bitmap.createBitmap(result, 0, 0, result.width, result.height, matrix, true)
        }
        return result
    }

    /** Cuts out the part between the edges, each a fraction (0..1) of the width or height. */
    fun cropBitmap(bitmap: Bitmap, left: Float, top: Float, right: Float, bottom: Float): Bitmap {
        val x = (left.coerceIn(0f, 1f) * bitmap.width).roundToInt().coerceAtMost(bitmap.width - 1)
        val y = (top.coerceIn(0f, 1f) * bitmap.height).roundToInt().coerceAtMost(bitmap.height - 1)
        val width = ((right.coerceIn(0f, 1f) * bitmap.width).roundToInt() - x).coerceIn(1, bitmap.width - x)
        val height = ((bottom.coerceIn(0f, 1f) * bitmap.height).roundToInt() - y).coerceIn(1, bitmap.height - y)
        return Bitmap.createBitmap(bitmap, x, y, width, height)
    }

    /** Draws the texts, then the emoji stickers, centred on their x/y fractions of the picture. */
    fun applyOverlays(bitmap: Bitmap, texts: List<TextOverlay>, stickers: List<StickerOverlay>): Bitmap {
        if (texts.isEmpty() && stickers.isEmpty()) return bitmap
        val result = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(result)
        val unit = result.width / OVERLAY_REFERENCE_WIDTH
        texts.forEach { overlay ->
            val style = when {
                overlay.isBold && overlay.isItalic -> Typeface.BOLD_ITALIC
                overlay.isBold -> Typeface.BOLD
                overlay.isItalic -> Typeface.ITALIC
                else -> Typeface.NORMAL
            }
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = overlay.color.toInt()
                textSize = overlay.size * unit
                typeface = Typeface.create(fontFamily(overlay.fontStyle), style)
            }
            drawCentred(canvas, paint, overlay.text, overlay.x * result.width, overlay.y * result.height, overlay.rotation)
        }
        stickers.forEach { sticker ->
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = STICKER_SIZE * sticker.scale * unit }
            drawCentred(canvas, paint, sticker.emoji, sticker.x * result.width, sticker.y * result.height, sticker.rotation)
        }
        return result
    }

    /** The font family name Typeface.create knows for each [TextFontStyle]. */
    fun fontFamily(style: TextFontStyle): String = when (style) {
        TextFontStyle.NORMAL -> "sans-serif"
        TextFontStyle.CURSIVE -> "cursive"
        TextFontStyle.MONOSPACE -> "monospace"
        TextFontStyle.SERIF -> "serif"
    }

    private fun drawCentred(canvas: Canvas, paint: Paint, text: String, x: Float, y: Float, rotation: Float) {
        paint.textAlign = Paint.Align.CENTER
        canvas.save()
        canvas.rotate(rotation, x, y)
        canvas.drawText(text, x, y - (paint.descent() + paint.ascent()) / 2f, paint)
        canvas.restore()
    }

    /**
     * Moves each pixel away from (amount > 0, sharpen) or towards (amount < 0, denoise) the mean
     * of its 3x3 neighbourhood.
     */
    private fun blend(bitmap: Bitmap, amount: Float): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val src = IntArray(w * h)
        bitmap.getPixels(src, 0, w, 0, 0, w, h)
        val out = IntArray(w * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                var r = 0
                var g = 0
                var b = 0
                var n = 0
                for (yy in maxOf(0, y - 1)..minOf(h - 1, y + 1)) {
                    for (xx in maxOf(0, x - 1)..minOf(w - 1, x + 1)) {
                        val p = src[yy * w + xx]
                        r += (p shr 16) and 0xFF
                        g += (p shr 8) and 0xFF
                        b += p and 0xFF
                        n++
                    }
                }
                val p = src[y * w + x]
                fun mix(value: Int, sum: Int) = (value + amount * (value - sum.toFloat() / n)).roundToInt().coerceIn(0, 255)
                out[y * w + x] = (p and 0xFF000000.toInt()) or
                    (mix((p shr 16) and 0xFF, r) shl 16) or
                    (mix((p shr 8) and 0xFF, g) shl 8) or
                    mix(p and 0xFF, b)
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Each filter's colour transform; NONE is the identity. */
    private fun filterMatrix(filter: FilterType): ColorMatrix = when (filter) {
        FilterType.NONE -> ColorMatrix()
        FilterType.BLACK_AND_WHITE -> saturationMatrix(0f)
        FilterType.SEPIA -> SEPIA
        FilterType.VIVID -> chain(saturationMatrix(1.6f), contrastMatrix(1.15f))
        FilterType.WARM -> channels(1.1f, 1.02f, 0.85f, 12f, 4f, 0f)
        FilterType.VINTAGE -> chain(saturationMatrix(0.6f), SEPIA.mixedWith(0.4f), channels(0.85f, 0.85f, 0.85f, 30f, 25f, 20f))
        FilterType.COOL -> channels(0.9f, 1f, 1.1f, 0f, 4f, 14f)
        FilterType.DRAMATIC -> chain(contrastMatrix(1.5f), saturationMatrix(0.8f))
        FilterType.CINEMATIC -> chain(contrastMatrix(1.2f), channels(1.08f, 0.98f, 0.9f, 0f, 6f, 22f))
        FilterType.NOIR -> chain(saturationMatrix(0f), contrastMatrix(1.6f))
        FilterType.POSITIVE -> chain(saturationMatrix(1.2f), channels(1.1f, 1.1f, 1.1f, 15f, 15f, 15f))
        FilterType.NEGATIVE -> channels(-1f, -1f, -1f, 255f, 255f, 255f)
        FilterType.NATURE -> chain(saturationMatrix(1.2f), channels(0.95f, 1.2f, 0.95f, 0f, 5f, 0f))
        FilterType.COLD_VIBES -> chain(saturationMatrix(0.7f), channels(0.85f, 1f, 1.15f, -15f, 0f, 30f))
        FilterType.FREEHAND -> chain(saturationMatrix(0.3f), contrastMatrix(0.8f), channels(1f, 1f, 1f, 40f, 40f, 40f))
        FilterType.MONSOON -> chain(saturationMatrix(0.8f), channels(0.85f, 0.9f, 0.95f, 0f, 5f, 25f))
        FilterType.PARKOUR -> chain(contrastMatrix(1.3f), channels(1f, 1f, 0.9f, 15f, 10f, -20f))
        FilterType.ORCHID -> channels(1f, 0.92f, 1.05f, 25f, -10f, 35f)
        FilterType.LAZY_DAY -> chain(contrastMatrix(0.85f), saturationMatrix(0.9f), channels(1f, 1f, 1f, 30f, 20f, 10f))
        FilterType.OLD_TOWN -> chain(SEPIA.mixedWith(0.5f), contrastMatrix(0.9f), channels(1f, 0.95f, 0.9f))
        FilterType.ALLEY -> chain(saturationMatrix(0.5f), channels(0.9f, 0.9f, 0.9f, 0f, 0f, 10f))
        FilterType.REVERSAL -> ColorMatrix(
            floatArrayOf(
                0f, 0f, 1f, 0f, 0f,
                0f, 1f, 0f, 0f, 0f,
                1f, 0f, 0f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
        )
    }

    private val SEPIA = ColorMatrix(
        floatArrayOf(
            0.393f, 0.769f, 0.189f, 0f, 0f,
            0.349f, 0.686f, 0.168f, 0f, 0f,
            0.272f, 0.534f, 0.131f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )
    )

    /** This matrix blended with the identity: 0 gives the identity, 1 this matrix. */
    private fun ColorMatrix.mixedWith(weight: Float): ColorMatrix {
        val identity = ColorMatrix().array
        return ColorMatrix(FloatArray(20) { identity[it] + (array[it] - identity[it]) * weight })
    }

    /** Scales each colour channel, then adds the offsets (in 0..255 units). */
    private fun channels(r: Float, g: Float, b: Float, dr: Float = 0f, dg: Float = 0f, db: Float = 0f) = ColorMatrix(
        floatArrayOf(
            r, 0f, 0f, 0f, dr,
            0f, g, 0f, 0f, dg,
            0f, 0f, b, 0f, db,
            0f, 0f, 0f, 1f, 0f
        )
    )

    /** Stretches (scale > 1) or flattens the channels around mid-grey. */
    private fun contrastMatrix(scale: Float): ColorMatrix {
        val offset = 128f * (1f - scale)
        return channels(scale, scale, scale, offset, offset, offset)
    }

    private fun saturationMatrix(scale: Float) = ColorMatrix().apply { setSaturation(scale) }

    /** Applies the matrices in order: the first one first. */
    private fun chain(vararg matrices: ColorMatrix) = ColorMatrix().apply { matrices.forEach { postConcat(it) } }
}
