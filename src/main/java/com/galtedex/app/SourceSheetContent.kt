/*
 * Renders the video-source picker sheet. It shows a header with a refresh button, then status
 * lines drawn from the source list, the load error, any pending selection and the cast state, then
 * a scrollable grid of source buttons. Picking a button calls selectSource with that source's
 * seriesId, clears the open sheet and passes controls and interaction to touch. Buttons are locked
 * while a cast device is connected, or while a chosen source has not yet become the playing
 * series.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.SourceSheetContent(
    sourceNotice: String?,
    sources: List<VideoSource>,
    sourceError: Throwable?,
    selectedSourceId: String?,
    series: Series?,
    cast: CastState,
    selectSource: (String) -> Unit,
    refreshSources: () -> Unit,
    sheet: MutableState<String?>,
    controls: MutableState<Boolean>,
    interaction: MutableIntState,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "播放源",
            modifier = Modifier.weight(1f),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
        )
        // Refresh only invokes refreshSources and stays available when the list is empty or
        // failed, which is the retry the status messages ask for.
        TextButton(
            onClick = refreshSources,
            modifier = Modifier.semantics { contentDescription = "刷新视频源" },
        ) {
            Icon(
                imageVector = Icons.Rounded.Refresh,
                contentDescription = "刷新视频源",
                tint = textSecondary,
            )
        }
    }
    sourceNotice?.let {
        Text(
            it,
            Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = Coral,
            fontSize = 12.sp,
        )
    }
    // With no sources, an error shows the failure message, and without one the list is treated as
    // still loading.
    if (sources.isEmpty()) {
        Text(
            if (sourceError != null) "加载失败，请刷新重试" else "正在获取视频源…",
            Modifier.padding(20.dp),
            color = textSecondary,
        )
    }
    // When sources exist alongside an error, only a partial-failure note appears and the list
    // stays usable.
    if (sourceError != null && sources.isNotEmpty()) {
        Text(
            "部分源可能暂时不可用，可刷新重试",
            Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = textSecondary,
            fontSize = 12.sp,
        )
    }
    // The selected source differs from the series currently playing
    if (selectedSourceId != null && selectedSourceId != series?.id) {
        Text(
            "正在切换视频源…",
            Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            color = textSecondary,
            fontSize = 12.sp,
        )
    }
    // A connected cast device disables every source button below, and this line tells the user
    // why.
    if (cast.device != null) {
        Text(
            "结束投屏后可切换视频源",
            Modifier.padding(horizontal = 20.dp),
            color = textSecondary,
        )
    }
    // Height is capped at 320dp, so longer lists scroll inside the sheet.
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Three sources per row
        val rows = sources.chunked(3)
        // For example, seven sources give rows of 3, 3 and 1.
        items(rows) { rowSources ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The inner row is weighted by its button count, and each missing slot gets a
                // weight-1 spacer, so a row of two buttons gives them about a third of the width
                // each, as in a full row.
                Row(Modifier.weight(rowSources.size.toFloat())) {
                    // A button is disabled while casting, or while a switch is pending and it is
                    // not the pending source. For example, with series id a and selection b, only
                    // b stays enabled. A null selection while a series plays also disables every
                    // button.
                    rowSources.forEach { source: VideoSource ->
                        SourceButton(
                            source,
                            selected = selectedSourceId == source.seriesId,
                            disabled = cast.device != null ||
                                    selectedSourceId != series?.id && selectedSourceId != source.seriesId,
                            onClick = {
                                selectSource(source.seriesId)
                                sheet.value = null
                                touch(controls, interaction)
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                repeat(3 - rowSources.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
    Spacer(Modifier.height(20.dp))
}
