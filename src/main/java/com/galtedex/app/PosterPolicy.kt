package com.galtedex.app

import android.net.Uri
import kotlin.math.max

// Group 1 is the poster path after the versioned prefix.
private val sizedPosterPath =
    Regex("(?:v1/(?:lemon-)?posters/)((?:(?:series|genre)/[A-Za-z0-9_-]{1,64}/)?[0-9a-f]{64})")

private val formerPosterOrigins = listOf(
    "",
    "",
    "",
)

fun posterSampleSize(
    width: Int,
    height: Int,
    targetWidth: Int,
    pixelBudget: Long,
): Int {
    val sourceWidth = width.coerceAtLeast(1).toLong()
    val sourceHeight = height.coerceAtLeast(1).toLong()
    var sample = 1L
    while (
        // Decoder sample sizes round each edge up to the next whole pixel.
        ((sourceWidth + sample - 1) / sample) * ((sourceHeight + sample - 1) / sample) >
            pixelBudget.coerceAtLeast(1) ||
        max(sourceWidth, sourceHeight) / sample > 4_096 ||
        // Keep doubling while the next sample still covers the target width.
        sourceWidth / (sample * 2) >= targetWidth.coerceAtLeast(1)
    ) sample *= 2
    return sample.toInt()
}

/**
 * The requested episode if it is playable, otherwise the latest playable episode
 * before it, otherwise the first playable episode.
 */
fun episodeOnSource(series: Series, number: Int?): Episode? =
    series.episodes.firstOrNull { number != null && it.number == number && it.playable }
        ?: series.episodes
            .filter { it.playable && number != null && it.number <= number }
            .maxByOrNull { it.number }
        ?: series.episodes.firstOrNull { it.playable }

/**
 * Maps a poster URL, including one on a former origin, to its canonical
 * saved-poster URL under [base].
 */
fun savedPosterUrl(
    seriesId: String?,
    url: String,
    base: String = "https://posters.example",
): String {
    val canonical = base.trimEnd('/')
    if (url.startsWith("$canonical/v1/posters/")) return url
    val rewritten = (formerPosterOrigins + canonical).firstNotNullOfOrNull { former ->
        if (!url.startsWith("$former/")) return@firstNotNullOfOrNull null
        val path = url.removePrefix("$former/")
        val hash = sizedPosterPath.matchEntire(path)
            ?.groupValues?.get(1)
            ?: return@firstNotNullOfOrNull null
        "$canonical/v1/posters/$hash"
    }
    if (rewritten != null) return rewritten
    if (url.isBlank() || seriesId.isNullOrBlank()) return url
    if (!url.startsWith("http://") && !url.startsWith("https://")) return ""
    return "$canonical/v1/posters/series/${Uri.encode(seriesId)}/${OfflinePolicy.hash(url)}"
}

fun displayPosterUrl(
    url: String,
    width: Int,
    base: String = "https://posters.example",
): String {
    val canonical = "${base.trimEnd('/')}/"
    if (!url.startsWith(canonical)) return url
    val hash = sizedPosterPath.matchEntire(url.removePrefix(canonical))
        ?.groupValues
        ?.get(1)
        ?: return url
    return "${canonical}v1/poster-sizes/$hash/$width"
}

/**
 * Maps a sized poster URL back to its original poster URL, or null when [url]
 * is not a sized poster under [base].
 */
fun displayPosterOriginal(
    url: String,
    base: String = "https://posters.example",
): String? {
    val sized = "${base.trimEnd('/')}/v1/poster-sizes/"
    if (!url.startsWith(sized)) return null
    val basename = url.removePrefix(sized).substringBeforeLast('/')
    return "${base.trimEnd('/')}/v1/posters/$basename"
}

fun posterAspectRatio(width: Int, height: Int): Float =
    if (width > 0 && height > 0) width.toFloat() / height else PortraitPosterRatio
