/*
 * Decodes cached poster files into bitmaps sized to fit memory. Results are held in a shared
 * PosterCache, built on first use, and in an LRU of wider re-decodes keyed by base bitmap and
 * width. widePoster runs its decodes one at a time on the IO dispatcher. A generation counter,
 * which each clear bumps, keeps results decoded before a clear out of the LRU.
 */
package com.galtedex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private var sharedPosters: PosterCache<Bitmap>? = null
private val heapBytes = Runtime.getRuntime().maxMemory()
private val wideLock = Mutex()
/**
 * The budget is the smaller of 24 MiB and a tenth of the maximum heap. With a 128 MiB heap it is
 * about 12.8 MiB.
 */
private val widePosters = object : LruCache<WidePosterKey, Bitmap>(min(24L*1024*1024, heapBytes / 10).toInt()) {
    // The key holds the base bitmap, so a result that differs from its base is charged for both. A
    // result that is the base itself is charged once.
    override fun sizeOf(key: WidePosterKey, value: Bitmap) =
        value.allocationByteCount + if (value === key.base) 0 else key.base.allocationByteCount
}
private val wideGeneration = AtomicLong()

@Synchronized internal fun posterCache(context: Context): PosterCache<Bitmap> = sharedPosters ?: PosterCache(
    disk = PosterFileCache(File(context.applicationContext.cacheDir, "posters-v2"), 256L * 1024 * 1024),
    keyForUrl = ::posterFileKey,
    decode = { file -> decodePoster(file, 480, 900_000) },
    thumbnail = ::smallPoster,
    weight = { it.allocationByteCount.toLong() },
    fullBudget = min(40L * 1024 * 1024, heapBytes / 7),
    previewBudget = min(6L * 1024 * 1024, heapBytes / 36)
).also { sharedPosters = it }

private fun clearWidePosters() = synchronized(widePosters) {
    wideGeneration.incrementAndGet(); widePosters.evictAll()
}

@Synchronized fun clearCoverCache() { clearWidePosters(); sharedPosters?.clear(deleteFiles = false) }

@Synchronized fun clearPosterDiskCache(context: Context) {
    clearWidePosters(); posterCache(context).clear(deleteFiles = true)
}

fun cachedWidePoster(base: Bitmap, width: Int): Bitmap? = widePosters[WidePosterKey(base, width)]

suspend fun widePoster(context: Context, url: String, base: Bitmap, width: Int): Bitmap? = withContext(Dispatchers.IO) {
    val generation = wideGeneration.get(); val key = WidePosterKey(base, width)
    wideLock.withLock {
        widePosters[key] ?: (decodePoster(File(context.cacheDir, "posters-v2/${posterFileKey(url)}"), width,
            min(3_200_000L, heapBytes / 64), base) ?: base).also { bitmap ->
            // Skip caching when the cache was cleared while decoding.
            synchronized(widePosters) { if (wideGeneration.get() == generation) widePosters.put(key, bitmap) }
        }
    }
}

private fun decodePoster(
    file: File,
    targetWidth: Int,
    pixels: Long,
    base: Bitmap? = null
): Bitmap? {
    val path = file.absolutePath
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    val sample = posterSampleSize(bounds.outWidth, bounds.outHeight, targetWidth, pixels)
    // This is the sampled width, rounded up: a 2000-wide file with sample 4 gives 500. If base is
    // already at least that wide, base is returned instead of decoding again.
    if (base != null && (bounds.outWidth + sample - 1L) / sample <= base.width) return base
    val options = BitmapFactory.Options().apply {
        inSampleSize = sample
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    return BitmapFactory.decodeFile(path, options)
}

private fun smallPoster(bitmap: Bitmap): Bitmap {
    val longEdge = max(bitmap.width, bitmap.height)
    // For example, a 480x720 bitmap scales by 64/720 to 43x64.
    if (longEdge <= 64) return bitmap
    val scale = 64f / longEdge
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).roundToInt().coerceAtLeast(1),
        (bitmap.height * scale).roundToInt().coerceAtLeast(1),
        true
    )
}
