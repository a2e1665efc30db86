/*
 * Lays out comments in lanes and checks user-entered comment text. layoutDanmaku normalizes the
 * settings and derives a scroll speed from the width. It then walks the comments in position
 * order, dropping blanks, negative positions and, when curated, repeats, and puts each in the
 * first lane free by then. Comments that find no free lane are skipped.
 */
package com.galtedex.app

import kotlin.math.max

val danmakuColors = listOf("#FFFFFF", "#FFCF56", "#FF8080", "#80D8FF", "#80EDB1", "#C8A2FF")

fun layoutDanmaku(
    comments: List<DanmakuComment>,
    settings: DanmakuSettings,
    width: Float,
    rows: Int,
    gap: Float,
    measure: (String) -> Float,
): List<DanmakuPlacement> {
    if (width <= 0f || rows <= 0) return emptyList()
    val normalized = settings.normalized()
    // Crossing takes about 8 s at speed 1; e.g. width 1000 gives 0.125 px/ms, while widths under
    // 200 px clamp to 0.025.
    val baseline = max(width / 8_000f, 0.025f)
    val pixelsPerMs = baseline * normalized.speed
    // The lane count is the setting capped at the caller's rows.
    val visibleRows = normalized.rows.coerceAtMost(rows)
    // Earliest position at which each lane can take a new comment.
    val availableAt = DoubleArray(visibleRows) { Double.NEGATIVE_INFINITY }
    val recent = mutableMapOf<String, Long>()
    val placements = mutableListOf<DanmakuPlacement>()
    // Duplicate ids keep their first occurrence, and ties on position sort by id, so the layout is
    // deterministic.
    comments
        .distinctBy { it.id }
        .sortedWith(compareBy(DanmakuComment::positionMs, DanmakuComment::id))
        .forEach { comment ->
            if (comment.text.isBlank() || comment.positionMs < 0) return@forEach
            // The key ignores whitespace and case, so "Hi there" and "hithere" count as the same
            // text.
            val key = comment.text.replace(Regex("\\s+"), "").lowercase()
            // Curated mode drops text repeated within 15 s of the last placed copy.
            if (normalized.curated && (recent[key]?.let { comment.positionMs - it < 15_000 } ?: false)) {
                return@forEach
            }
            // The lowest-index lane whose earlier comment has cleared is used; if none has, the
            // comment is dropped.
            val lane = availableAt.indices.firstOrNull { availableAt[it] <= comment.positionMs } ?: return@forEach
            val itemWidth = measure(comment.text).coerceAtLeast(1f)
            placements += DanmakuPlacement(comment, lane, itemWidth, pixelsPerMs, width)
            // The lane reopens once the tail plus gap has entered the screen, or after at least 3
            // s when curated; e.g. 200 px plus a 20 px gap at 0.125 px/ms gives 1,760 ms.
            availableAt[lane] = comment.positionMs.toDouble() + max(
                (itemWidth + gap) / pixelsPerMs,
                if (normalized.curated) 3_000f else 0f,
            )
            recent[key] = comment.positionMs
        }
    return placements
}

fun validDanmakuText(value: String): Boolean {
    // Length counts code points after trimming, so a surrogate-pair character counts once toward
    // the 50.
    val text = value.trim()
    // Rejects control characters, line/paragraph separators and bidi formatting characters.
    return text.isNotEmpty() && text.codePointCount(0, text.length) <= 50 &&
        text.codePoints().noneMatch { point ->
            Character.isISOControl(point) || point in 0x2028..0x2029 || point in 0x202A..0x202E ||
                point in 0x2066..0x2069
        }
}
