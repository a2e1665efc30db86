/*
 * Draws the overlay layer on a series poster inside a Box. It adds an optional full-size scrim, a
 * score badge at the top-left, and a two-line label pinned to the bottom. With the scrim drawn,
 * the label background is transparent. Without it, the label gets its own solid background behind
 * the text.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Poster overlay of a series tile: optional scrim, score badge and the title/region label. */
@Composable
internal fun BoxScope.SeriesPosterOverlay(gradient: Boolean, series: Series) {
    if (gradient) Box(modifier = Modifier.matchParentSize().background(posterScrim))
    // The badge is left out entirely when score is null.
    series.score?.let { ScoreBadge(it, Modifier.align(Alignment.TopStart).padding(7.dp)) }
    Column(
        modifier = Modifier.align(Alignment.BottomStart)
            .fillMaxWidth()
            .background(if (gradient) Color.Transparent else PosterLabelBackground)
            .padding(horizontal = 9.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(
            series.title,
            modifier = Modifier.mediaElement("title"),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Null parts drop out of listOfNotNull, so the separator appears only between two present
        // parts. A region alone shows just the region, with no dot.
        Text(
            listOfNotNull(series.region, series.seriesBadge()).joinToString(" · "),
            color = Color(0xFFE1E4EB),
            fontSize = 11.sp,
            lineHeight = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
