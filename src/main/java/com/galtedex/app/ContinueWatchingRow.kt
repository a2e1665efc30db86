/*
 * Draws the continue-watching section: a heading whose link calls onAll, then a horizontally
 * scrolling row with one fixed-width poster card per entry in recent. Each card opens its history
 * item on click and overlays the title and a status line on a darkened poster. When a duration is
 * known, a thin bar shows how far playback got.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ContinueWatchingRow(
    onAll: () -> Unit,
    recent: MutableState<List<History>>,
    openHistory: (History) -> Unit,
) {
    SectionHeading("继续观看", "全部 ›", onAll)
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Reads recent.value during composition, so replacing the list recomposes the row; every
        // item is composed at once rather than lazily.
        recent.value.forEach { item ->
            MediaCard(
                title = item.title,
                cover = item.coverUrl,
                onClick = { openHistory(item) },
                modifier = Modifier.width(176.dp),
            ) { open ->
                PosterImage(
                    url = savedPosterUrl(item.seriesId, item.coverUrl),
                    modifier = Modifier.fillMaxWidth().clickable(onClick = open),
                    contentDescription = item.title,
                    ratio = 1.6f,
                ) {
                    // Drawn before the captions so it sits beneath them, darkening the whole
                    // poster behind the white text.
                    Box(Modifier.matchParentSize().background(posterScrim))
                    Column(Modifier.align(Alignment.BottomStart).padding(horizontal = 9.dp, vertical = 8.dp)) {
                        Text(item.title,
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Completed items show a fixed label; otherwise the line joins the
                        // formatted playback position and the formatted watch time with a middle
                        // dot.
                        Text(
                            if (item.completed) "已看完"
                            else "看到 ${formatTime(item.positionMs)} · ${historyTime(item.watchedAt)}",
                            color = Color.White.copy(alpha = 0.86f),
                            fontSize = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Watch progress bar along the bottom edge
                    if (item.durationMs > 0) {
                        // Width is the watched fraction clamped to 0..1: 30000 ms of 120000 ms
                        // gives a quarter of the width, and a position past the duration still
                        // fills only the full width. The durationMs > 0 check above avoids
                        // dividing by zero.
                        Box(
                            Modifier
                                .align(Alignment.BottomStart)
                                .fillMaxWidth((item.positionMs.toFloat() / item.durationMs).coerceIn(0f, 1f))
                                .height(3.dp)
                                .background(accentGradient)
                        )
                    }
                }
            }
        }
    }
}
