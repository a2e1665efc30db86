package com.galtedex.app

/**
 * Holds one playback history record: what was watched, its position and length in milliseconds,
 * and whether it finished.
 */
data class History(
    val mediaKey: String,
    val seriesId: String?,
    val episodeId: String?,
    val localUri: String?,
    val title: String,
    val positionMs: Long,
    val durationMs: Long,
    val completed: Boolean,
    val coverUrl: String = "",
    val watchedAt: Long = 0L,
)
