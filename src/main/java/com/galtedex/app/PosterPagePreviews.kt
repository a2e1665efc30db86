/*
 * Keeps a tiny low-color sample of each recorded bitmap, keyed by URL. restore rebuilds an opaque
 * bitmap from that sample, or returns null for a URL that was never recorded.
 */
package com.galtedex.app

import android.graphics.Bitmap
import android.graphics.Color
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

private class PosterPixels(val width: Int, val height: Int, val colors: ByteArray, source: Bitmap) {
    // Held weakly so the sample does not keep the source bitmap alive.
    val source = WeakReference(source)
}

class PosterPagePreviews {
    private val samples = HashMap<String, PosterPixels>()

    fun record(url: String, image: Bitmap) {
        val existing = samples[url]
        // The same bitmap may be recorded again; keep a single sample for it.
        if (existing?.source?.get() === image) return
        // Caps the longer edge at 12 px and never upscales: 300×450 gives scale 12/450, so the
        // sample is 8×12, and each edge stays at least 1.
        val scale = minOf(1f, 12f / maxOf(image.width, image.height))
        val width = (image.width * scale).roundToInt().coerceAtLeast(1)
        val height = (image.height * scale).roundToInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(image, width, height, true)
        val pixels = IntArray(width * height)
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        // createScaledBitmap may return the input itself when the sizes match, so only a separate
        // copy is recycled.
        if (scaled !== image) scaled.recycle()
        samples.remove(url)
        // Each byte keeps the top 3 bits of red, 3 of green and 2 of blue; alpha is dropped.
        samples[url] = PosterPixels(
            width,
            height,
            ByteArray(pixels.size) { index ->
                val pixel = pixels[index]
                (((pixel ushr 16) and 0xe0)
                    or ((pixel ushr 11) and 0x1c)
                    or ((pixel ushr 6) and 0x03)).toByte()
            },
            image,
        )
    }

    fun restore(url: String): Bitmap? {
        val preview = samples[url] ?: return null
        val colors = preview.colors.map { stored ->
            val bits = stored.toInt() and 0xff
            // Scales each packed field back to 0–255, so red 7 maps to 255.
            Color.rgb((bits ushr 5) * 255 / 7, ((bits ushr 2) and 7) * 255 / 7, (bits and 3) * 255 / 3)
        }.toIntArray()
        return Bitmap.createBitmap(colors, preview.width, preview.height, Bitmap.Config.ARGB_8888)
    }
}
