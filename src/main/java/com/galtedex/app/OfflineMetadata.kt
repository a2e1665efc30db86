/*
 * Describes one offline episode, deriving its id and display title.
 */
package com.galtedex.app

data class OfflineMetadata(
    val seriesId: String,
    val episodeId: String,
    val title: String,
    val episodeTitle: String,
    val quality: String = "auto",
    val durationMs: Long = 0L,
    val coverUrl: String? = null
) {
    /**
     * Only series, episode and quality feed it, so title changes keep the same id.
     */
    val id: String
        get() = OfflinePolicy.id(seriesId, episodeId, quality)
    val displayTitle: String
        get() = "$title · $episodeTitle"
}
