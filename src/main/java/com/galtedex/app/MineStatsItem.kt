/*
 * Draws a rounded, bordered stats strip of three equal columns, each showing a count above a label
 * and running its callback when tapped. The favorite and history counts are plain Ints fixed at
 * construction. The download count is computed from the downloads State during composition, so
 * this item recomposes when that list changes.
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
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MineStatsItem(
    private val favoriteCount: Int,
    private val favorites: () -> Unit,
    private val local: () -> Unit,
    private val historyCount: Int,
    private val history: () -> Unit,
    private val downloads: State<List<OfflineVideo>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(PageGray)
                .border(1.dp, SoftLine, RoundedCornerShape(14.dp))
                .padding(vertical = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each Triple holds a count, a label and a tap action, shown left to right in this
            // order. For example, two completed downloads of series 7 and an incomplete one of
            // series 9 give a downloads count of 1.
            listOf(
                Triple(favoriteCount, "已追剧", favorites),
                // Number of distinct series among completed downloads
                Triple(downloads.value.filter { it.complete }.distinctBy { it.metadata.seriesId }.size, "我的下载", local),
                Triple(historyCount, "观看历史", history)
            ).forEachIndexed { index, item ->
                val (value, label, action) = item
                // A 1dp vertical separator precedes every column except the first, so three
                // columns get two separators.
                if (index > 0) Box(Modifier.padding(top = 5.dp).width(1.dp).height(30.dp).background(SoftLine))
                // weight(1f) splits the row width equally among the columns, and the whole column,
                // count and label together, is the tap target.
                Column(Modifier.weight(1f).clickable(onClick = action), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(value.toString(), color = DarkText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Text(label, color = MutedText, fontSize = 10.5.sp, modifier = Modifier.padding(top = 5.dp))
                }
            }
        }
    }
}
