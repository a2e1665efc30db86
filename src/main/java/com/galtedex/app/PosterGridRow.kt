/*
 * Lays out one horizontal row of series tiles. Each tile is a MediaCard whose tap is handled by
 * the Column inside it, running the card's own click lambda. Weighted spacers pad the row so the
 * tiles keep their width.
 */
package com.galtedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One row of a poster grid: up to [columns] series, each opening its own page; a short last row
 * keeps the tile width. With a sourceContext the tap is counted as a click on that placement.
 */
@Composable
fun PosterGridRow(items: List<Series>, open: (String) -> Unit, columns: Int = 3, showLabel: Boolean = false, sourceContext: String? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items.forEach { show ->
            val click = remember(open, show) { SeriesDetailClick(open, show) }
            // The card's click reports the placement to OpsPlacement first and then runs the
            // remembered SeriesDetailClick. With a null sourceContext only the click runs.
            MediaCard(show.title, show.coverUrl, { sourceContext?.let { OpsPlacement.click(it, show) }; click() }, Modifier.weight(1f)) { card ->
                Column(Modifier.clickable(onClick = card), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    PosterImage(show.coverUrl, Modifier.fillMaxWidth(), show.title, roundedCorner = true) {
                        // The overlay is built per tile from the series and drawn over the poster
                        // through PosterImage's content slot.
                        with(FilmGridPosterOverlay(show)) { Content() }
                    }
                    // Without showLabel the title appears only as the poster's content
                    // description.
                    if (showLabel) Text(show.title, Modifier.mediaElement("title"), color = DarkText, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // For example, 2 items in 3 columns add 1 spacer of the same weight, so each tile stays a
        // third wide. With more items than columns the count is negative, repeat runs zero times,
        // and the items share the row equally.
        repeat(columns - items.size) { Spacer(Modifier.weight(1f)) }
    }
}
