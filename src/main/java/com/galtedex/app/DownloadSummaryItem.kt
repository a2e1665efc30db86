/*
 * Draws a three-cell summary row for the download screen and writes a tab key into the shared
 * downloadTab state when a cell is tapped. The two counts come from the complete and active lists
 * fixed at construction. The size cell reads the downloads state, so only that cell's value tracks
 * state changes while the counts reflect what the caller last passed in.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * complete and active are plain lists, while downloads and downloadTab are Compose state; this row
 * reads one and writes the other.
 */
internal class DownloadSummaryItem(
    private val complete: List<OfflineVideo>,
    private val active: List<OfflineVideo>,
    private val downloads: State<List<OfflineVideo>>,
    private val downloadTab: MutableState<String>
) {
/**
 * Declared on LazyItemScope so the caller can invoke it inside a lazy list item, though the body
 * uses no member of that scope.
 */
@Composable
fun LazyItemScope.Item() {
    // Counts are series, not files: distinctBy on metadata.seriesId keeps one entry per series, so
    // three finished episodes of one series plus one of another show "2". The size cell sums bytes
    // over every download and formats the total with OfflinePolicy.bytes. A divider is drawn
    // before each cell except the first, giving two dividers for three cells.
    Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(14.dp))
                                .background(pageGray)
                                .border(1.dp, softLine, RoundedCornerShape(14.dp))
                                .padding(vertical = 13.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Series counts per state plus the total size; tapping a cell switches the tab
                            listOf(
                                Triple(complete.distinctBy { it.metadata.seriesId }.size.toString(), "已下载", "complete"),
                                Triple(active.distinctBy { it.metadata.seriesId }.size.toString(), "下载中", "active"),
                                Triple(OfflinePolicy.bytes(downloads.value.sumOf { it.bytes }), "占用空间", "all")
                            ).forEachIndexed { index, item ->
                                if (index > 0) Box(Modifier.width(1.dp).height(38.dp).background(softLine))
                                // Each cell takes an equal share of the row through weight(1f).
                                // The third element of its triple is the tab key written on tap,
                                // so the size cell selects "all".
                                Column(
                                    Modifier
                                        .weight(1f)
                                        .clickable { downloadTab.value = item.third },
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    // maxLines = 1 stops a long formatted size from wrapping and
                                    // making this cell taller than its neighbours.
                                    Text(item.first, color = darkText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
                                    Text(item.second, color = textSecondary, fontSize = 11.sp, modifier = Modifier.padding(top = 5.dp))
                                }
                            }
                        }
}
}
