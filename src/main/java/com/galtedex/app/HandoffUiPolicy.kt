/*
 * Pure helpers for list and label decisions: paging episodes, selecting downloads, labelling
 * history times and source lines, choosing catalog column counts and formatting playback times.
 */
package com.galtedex.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.max

internal const val EPISODES_PER_PAGE = 30

/**
 * A missing or null selection gives index -1, which is clamped to page 0, while index 45 gives
 * page 1.
 */
internal fun episodePage(episodes: List<Episode>, selected: String?): Int =
    max(0, episodes.indexOfFirst { it.id == selected }) / EPISODES_PER_PAGE

/**
 * Adds the page's playable episodes not already in existing, and earlier selections are kept.
 */
internal fun addDownloadPage(
    selected: Set<String>,
    page: List<Episode>,
    existing: Set<String>,
): Set<String> = selected + page.filter { it.playable && it.id !in existing }.map { it.id }

internal fun historyDay(
    timestamp: Long,
    today: LocalDate = LocalDate.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): String = when {
    // Non-positive timestamps mean no recorded time and fall into the earlier group.
    timestamp <= 0L -> "更早"
    Instant.ofEpochMilli(timestamp).atZone(zone).toLocalDate() == today -> "今天"
    else -> "更早"
}

internal fun historyTime(
    timestamp: Long,
    today: LocalDate = LocalDate.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    if (timestamp <= 0L) return ""
    val updated = Instant.ofEpochMilli(timestamp).atZone(zone)
    val date = updated.toLocalDate()
    // Dates other than today and yesterday show only month and day, so the year is dropped.
    val label = when (date) {
        today -> "今天"
        today.minusDays(1) -> "昨天"
        else -> updated.format(DateTimeFormatter.ofPattern("MM-dd"))
    }
    return "$label ${updated.format(DateTimeFormatter.ofPattern("HH:mm"))}"
}

/**
 * Indices 0 to 9 use the listed numerals, and from 10 on the label uses index + 1 in digits, so 10
 * gives 线路11.
 */
internal fun sourceLineLabel(index: Int): String =
    "线路" + listOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")
        .getOrElse(index) { "${index + 1}" }

internal fun catalogColumns(widthDp: Int, fontScale: Float): Int = when {
    widthDp >= 840 -> 5
    widthDp >= 600 -> 4
    // Widths from 360 to 599 get 3 columns unless the font scale is 1.3 or more.
    widthDp >= 360 && !(fontScale >= 1.3f) -> 3
    else -> 2
}

/**
 * A playback position or length as m:ss, or h:mm:ss from one hour; e.g. 75000 gives "1:15" and
 * 3725000 gives "1:02:05". Negative values count as 0.
 */
fun formatTime(ms: Long): String {
    val seconds = ms.coerceAtLeast(0L) / 1000
    val hours = seconds / 3600
    val minutes = seconds % 3600 / 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds % 60) else "%d:%02d".format(minutes, seconds % 60)
}
