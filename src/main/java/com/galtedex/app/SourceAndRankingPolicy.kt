/*
 * Picks which video source to use and builds the labels shown for sources and rankings, reading
 * only the arguments passed in.
 */
package com.galtedex.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Uses the first preferred source in list order, and keeps currentId when no source is preferred.
 */
internal fun preferredSourceId(currentId: String, sources: List<VideoSource>): String =
    sources.firstOrNull(VideoSource::preferred)?.seriesId ?: currentId

internal fun videoSourceLabel(source: VideoSource, sources: List<VideoSource> = emptyList()): String {
    if (source.preferred) return "高速"
    val alternatives = sources.filterNot(VideoSource::preferred)
    // Non-preferred sources are numbered from one in list order, so the second such source becomes
    // 专线2.
    val alternativeIndex = alternatives.indexOfFirst { it.seriesId == source.seriesId }
    if (alternativeIndex >= 0) return "专线${alternativeIndex + 1}"
    val configured = source.name
    // A source missing from the list keeps its name only if the name is 专线 followed by a number
    // without a leading zero, otherwise it shows 专线1.
    return if (Regex("""专线[1-9][0-9]*""").matches(configured)) configured else "专线1"
}

internal fun rankingDescription(ranking: Ranking): String {
    // An unparseable timestamp gives an empty string, so the period is shown without an update
    // suffix.
    val updatedAt = runCatching {
        Instant.parse(ranking.updatedAt)
            .atZone(ZoneId.of("Asia/Shanghai"))
            .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
    }.getOrDefault("")
    return when (ranking.period) {
        "本周热播", "本月热播", "总排行" -> listOfNotNull(
            ranking.period,
            updatedAt.takeIf { it.isNotBlank() }?.let { "$it 更新" },
        ).joinToString(" · ")
        "高评分" -> "按片源实际评分排序，未评分的作品不参与排名"
        else -> "片源榜单"
    }
}

internal fun fallbackSourceId(
    currentId: String?,
    sources: List<VideoSource>,
    hasPlayed: Boolean,
): String? {
    // After playback, or with no sources, no switch is made; otherwise a preferred current source
    // moves to the first other non-preferred source.
    if (hasPlayed || sources.isEmpty()) return null
    val currentIsPreferred = sources.any { it.seriesId == currentId && it.preferred }
    return if (!currentIsPreferred) null
    else sources.firstOrNull { !it.preferred && it.seriesId != currentId }?.seriesId
}
