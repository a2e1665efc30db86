/*
 * Builds the offline-download screens in Compose: an episode picker sheet that queues downloads, a
 * Wi-Fi-only preference row, and cards for single downloads and for per-series groups. Each screen
 * reads state from an OfflineLibrary instance through collected flows (videos, wifiOnly, queue)
 * and writes back only through its methods (enqueue, setWifiOnly, pause, resume). The sheet keeps
 * its selection locally and turns it into OfflineMetadata only when the start button is pressed.
 * The cards derive status text, progress and the available action from each OfflineVideo's
 * complete flag and state code, plus the shared queue's paused and waiting-for-network flags.
 */
package com.galtedex.app

import android.Manifest
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.offline.Download
import kotlin.math.min

/**
 * Bottom sheet for picking episodes of one series at one quality. Selection and current page are
 * saved per series id, so they survive recomposition and configuration changes while the sheet
 * stays shown. Episodes already stored at this quality are shown as cached and cannot be toggled.
 * Only selected, playable, not-yet-stored episodes are enqueued.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
internal fun OfflineDownloadSheet(
    series: Series,
    episode: Episode,
    quality: String,
    close: () -> Unit,
    openDownloads: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps the same library instance across recompositions instead of calling
    // OfflineLibrary.get on every frame.
    val library = remember { OfflineLibrary.get(context) }
    val videos by library.videos.collectAsState()
    val wifiOnly by library.wifiOnly.collectAsState()
    var selected by rememberSaveable(series.id) { mutableStateOf(setOf<String>()) }
    // The initial page comes from episodePage for the episode passed in; the saved value is used
    // after that.
    var page by rememberSaveable(series.id) { mutableIntStateOf(episodePage(series.episodes, episode.id)) }
    val episodes = series.episodes
    // Ceiling division. With a page size of 50, for example, 101 episodes give (101 + 49) / 50 = 3
    // pages, and 0 episodes give 0 pages.
    val pageCount = (episodes.size + EPISODES_PER_PAGE - 1) / EPISODES_PER_PAGE
    // Clamps a saved page that may be out of range. coerceAtLeast(0) matters when there are no
    // episodes: pageCount - 1 is then -1, and coerceIn(0, -1) would throw because the range is
    // empty.
    val safePage = page.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
    val visible = episodes.drop(safePage * EPISODES_PER_PAGE).take(EPISODES_PER_PAGE)
    // Episode ids already in the library for this series at this exact quality. The same episode
    // stored at another quality does not count, so it can still be picked.
    val existing = videos
        .filter { it.metadata.seriesId == series.id && it.metadata.quality == quality }
        .map { it.metadata.episodeId }
        .toSet()
    // The selection spans all pages, so this filters the whole episode list, not just the visible
    // page. Selected ids that are unplayable or already stored drop out here. That is why the
    // counter and the start button can show fewer than the number of highlighted cells.
    val pending = episodes.filter { it.id in selected && it.playable && it.id !in existing }
    val pageTabs = rememberLazyListState()
    // The result callback is empty, so a granted or denied notification permission does not change
    // what happens next.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // Keyed on safePage, so each page change scrolls the tab row to show the current tab. The
    // scroll is skipped when the tab row is not shown.
    LaunchedEffect(safePage) {
        if (pageCount > 1) pageTabs.scrollToItem(safePage)
    }
    // Number of grid columns from the screen width, clamped to 4..6. At 360dp, (360 - 36) / 50 =
    // 6. At 280dp it is 244 / 50 = 4. At 411dp it is 375 / 50 = 7, which is clamped to 6.
    val columns = (((LocalConfiguration.current.screenWidthDp - 36) / 50).coerceIn(4, 6))
    // Skipping the partial state makes the sheet open straight to full expansion.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        containerColor = pageGray
    ) {
        // The column takes 80% of the available height. The episode grid inside takes the
        // remaining weight, so the header, footer and buttons stay visible while the grid scrolls.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.8f)
                .padding(horizontal = 18.dp)
                .navigationBarsPadding()
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("选择下载集数", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
                    Text(
                        "${series.title} · 全 ${episodes.size} 集",
                        color = textSecondary,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                PrototypeIcon("close", "关闭下载选集", close)
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Replaces the selection with what addDownloadPage returns from the current
                // selection, the visible page and the stored ids.
                TextButton({ selected = addDownloadPage(selected, visible, existing) }) { Text("全选本页") }
                // Clears the selection on every page, not only the visible one. The button is
                // disabled when nothing is selected.
                TextButton({ selected = emptySet() }, enabled = selected.isNotEmpty()) { Text("全不选") }
                Text("可多选 · 跨页保留", Modifier.weight(1f), color = textSecondary, fontSize = 10.sp, textAlign = TextAlign.End)
            }
            // The page tab row appears only when the episodes need more than one page.
            if (pageCount > 1) {
                LazyRow(
                    state = pageTabs,
                    modifier = Modifier.padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    items(pageCount) { index ->
                        val start = index * EPISODES_PER_PAGE + 1
                        // The end label is capped at the episode count. With a page size of 50 and
                        // 120 episodes, tab index 2 shows start 101 and end min(120, 150) = 120.
                        val end = min(episodes.size, start + EPISODES_PER_PAGE - 1)
                        Box(
                            Modifier
                                .background(if (index == safePage) softYellow else Color(0xFFF5F5F4), RoundedCornerShape(8.dp))
                                .border(1.dp, if (index == safePage) coral else softLine, RoundedCornerShape(8.dp))
                                .clickable { page = index }
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                "$start-$end",
                                fontSize = 10.sp,
                                fontWeight = if (index == safePage) FontWeight.Bold else FontWeight.SemiBold,
                                color = if (index == safePage) darkText else textSecondary,
                                maxLines = 1
                            )
                        }
                    }
                }
            }
            LazyColumn(
                Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Splits the visible page into rows of `columns` cells. Each row is keyed by its
                // first episode's id. LazyColumn requires unique keys, so two rows starting with
                // the same id would throw.
                items(visible.chunked(columns), { it.first().id }) { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Always lays out `columns` cells, so a short last row is padded with
                        // empty weighted boxes. This keeps every cell the same width as in full
                        // rows.
                        repeat(columns) { column ->
                            val item = row.getOrNull(column)
                            val cached = item != null && item.id in existing
                            val active = item != null && item.id in selected
                            Box(
                                Modifier
                                    .weight(1f)
                                    .height(36.dp)
                                    .background(
                                        when {
                                            // The order of this when sets precedence. Cached beats
                                            // selected, and selected beats unplayable.
                                            cached -> Color(0xFFECFDF5).copy(alpha = 0.7f)
                                            active -> softYellow
                                            // Also applies to empty padding cells. For those, item
                                            // is null, so item?.playable is null and the condition
                                            // is true, giving them the unplayable background.
                                            item?.playable != true -> Color(0xFFF1F5F9)
                                            else -> cardWhite
                                        },
                                        RoundedCornerShape(8.dp)
                                    )
                                    .border(
                                        1.dp,
                                        when {
                                            cached -> Color(0xFF86EFAC).copy(alpha = 0.6f)
                                            active -> coral
                                            else -> softLine
                                        },
                                        RoundedCornerShape(8.dp)
                                    )
                                    .let {
                                        if (item != null) {
                                            // Cached cells are not clickable. Unplayable cells can
                                            // still be toggled, but pending filters them out
                                            // before anything is enqueued.
                                            it.clickable(enabled = !cached) {
                                                // Toggles membership of this episode id in the saved
                                                // selection set.
                                                selected = if (active) selected - item.id else selected + item.id
                                            }
                                        } else {
                                            it
                                        }
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                if (item != null) {
                                    Text(
                                        item.title,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.SemiBold,
                                        color = when {
                                            // Text color follows the same precedence as the
                                            // background: cached, then selected, then playability.
                                            cached -> Color(0xFF15803D)
                                            active -> coral
                                            item.playable -> darkText
                                            else -> darkText.copy(alpha = 0.4f)
                                        },
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                    }
                }
            }
            HorizontalDivider(Modifier.padding(top = 10.dp), color = softLine)
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Shows the pending count, not the raw selection size.
                Text(
                    "已选 ${pending.size} 集",
                    fontSize = 12.sp,
                    color = if (pending.isEmpty()) textSecondary else coral
                )
                PrimaryAction(
                    if (pending.isEmpty()) "开始下载" else "开始下载 ${pending.size} 集",
                    {
                        // On API 33 and above, posting notifications needs a runtime permission.
                        // The request is launched without waiting for its result, and the enqueue
                        // loop below runs immediately.
                        if (Build.VERSION.SDK_INT >= 33 &&
                            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
                        ) {
                            permissions.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                        // Enqueues one OfflineMetadata per pending episode. Series-level fields
                        // (id, title, cover) come from the series, and episode id, title and
                        // duration come from the episode.
                        pending.forEach { item ->
                            library.enqueue(
                                OfflineMetadata(
                                    seriesId = series.id,
                                    episodeId = item.id,
                                    title = series.title,
                                    episodeTitle = item.title,
                                    quality = quality,
                                    durationMs = item.durationMs,
                                    coverUrl = series.coverUrl
                                )
                            )
                        }
                        Toast.makeText(context, "已加入 ${pending.size} 集下载", Toast.LENGTH_SHORT).show()
                        // Closes the sheet right after enqueueing. The toast reports the pending
                        // count that was computed in this composition.
                        close()
                    },
                    Modifier.weight(1f),
                    enabled = pending.isNotEmpty()
                )
            }
            // Closes the sheet first, then navigates to the download list.
            OutlinedButton(
                onClick = {
                    close()
                    openDownloads()
                },
                Modifier.fillMaxWidth().padding(top = 8.dp),
                shape = RoundedCornerShape(10.dp)
            ) { Text("查看下载列表") }
            // The footer hint reflects the current Wi-Fi-only setting from the library.
            Text(
                if (wifiOnly) "仅 Wi-Fi 下载 · 部分片源可能不支持缓存" else "允许移动网络下载 · 请留意流量",
                Modifier.padding(top = 4.dp, bottom = 12.dp),
                color = textSecondary,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Row with a switch for the Wi-Fi-only setting. Turning the setting on applies at once. Turning it
 * off only opens a confirmation dialog, and the library changes only if the user confirms. compact
 * adds a leading icon and hides the explanatory subtitle.
 */
@Composable
internal fun OfflinePreferences(library: OfflineLibrary, compact: Boolean = false) {
    val wifiOnly by library.wifiOnly.collectAsState()
    // Plain remember rather than rememberSaveable, so an open confirmation does not survive a
    // configuration change.
    var confirmMobile by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        if (compact) {
            Box(
                Modifier
                    .size(28.dp)
                    .background(Color(0xFF8B7BFF).copy(alpha = 0.14f), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) { AppIcon("download", Modifier.size(15.dp), Color(0xFFA99CFF)) }
            Spacer(Modifier.width(11.dp))
        }
        Column(Modifier.weight(1f)) {
            Text("仅 Wi-Fi 下载", fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
            if (!compact) {
                Text(
                    if (wifiOnly) {
                        "Wi\u2011Fi 等非计费网络可下载；计费网络下等待"
                    } else {
                        "已允许使用移动数据，请留意流量"
                    },
                    color = mutedText,
                    fontSize = 10.sp
                )
            }
        }
        // The switch shows wifiOnly from the library, not a local copy, so it stays on until
        // setWifiOnly(false) actually runs.
        PrototypeSwitch(wifiOnly, { checked ->
            if (checked) library.setWifiOnly(true) else confirmMobile = true
        })
    }
    // Dismissing or cancelling only hides the dialog, leaving the Wi-Fi-only setting unchanged.
    if (confirmMobile) {
        AlertDialog(
            onDismissRequest = { confirmMobile = false },
            confirmButton = {
                TextButton({
                    library.setWifiOnly(false)
                    confirmMobile = false
                }) { Text("开启") }
            },
            dismissButton = { TextButton({ confirmMobile = false }) { Text("取消") } },
            title = { Text("允许移动数据下载？") },
            text = { Text("片源文件可能较大，开启后可能消耗当前套餐流量。") }
        )
    }
}

/**
 * Card for one download. It shows a status line, a progress bar for incomplete items and one
 * context action, and swiping or the delete button calls remove. posterUrl defaults to the stored
 * cover, or an empty string when there is none.
 */
@Composable
internal fun OfflineVideoCard(
    video: OfflineVideo,
    library: OfflineLibrary,
    play: (OfflineVideo) -> Unit,
    remove: (OfflineVideo) -> Unit,
    posterUrl: String = video.metadata.coverUrl.orEmpty()
) {
    // The queue state is shared by all downloads. Its paused and waitingForNetwork flags affect
    // every card's status and actions.
    val queue by library.queue.collectAsState()
    // The order of checks sets priority. For example, a failed download shows the failure text
    // even while the queue is paused, and a queued item under a paused queue shows as paused
    // before waiting-for-network is checked.
    val status = when {
        video.complete -> "已下载 · 可离线观看"
        video.state == Download.STATE_FAILED || video.state == OfflinePolicy.PREPARE_FAILED -> "下载失败，请重试"
        video.state == Download.STATE_REMOVING -> "正在删除"
        video.state == Download.STATE_STOPPED || queue.paused -> "已暂停"
        queue.waitingForNetwork -> "等待可用网络"
        video.state == OfflinePolicy.PREPARING -> "正在准备下载"
        else -> "下载中"
    }
    // The swipe label reads as deleting the cache for finished items and cancelling the task
    // otherwise. Both call the same remove callback.
    val actionLabel = if (video.complete) "删除缓存" else "取消任务"
    SwipeActionRow(actionLabel, { remove(video) }) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            PosterImage(posterUrl, Modifier.width(50.dp), video.metadata.title, ratio = 4f / 5.44f)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(
                    video.metadata.title,
                    color = darkText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Episode title plus stored size, formatted by OfflinePolicy.bytes.
                Text(
                    "${video.metadata.episodeTitle} · ${OfflinePolicy.bytes(video.bytes)}",
                    color = textSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(status, color = if (video.complete) Color(0xFF3DDC97) else textSecondary, fontSize = 11.sp)
                if (!video.complete) {
                    // No bar is drawn when OfflinePolicy.progress returns null for the current
                    // percent.
                    OfflinePolicy.progress(video.percent)?.let { ratio ->
                        Box(
                            Modifier
                                .height(3.dp)
                                .fillMaxWidth()
                                .background(softLine, RoundedCornerShape(99.dp))
                        ) {
                            Box(
                                Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(ratio)
                                    .background(accentGradient, RoundedCornerShape(99.dp))
                            )
                        }
                    }
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // Complete items get play. Stopped, failed or prepare-failed items, and any item
                // while the queue is paused, get resume. Downloading or queued items get pause.
                // Other states, such as preparing or removing, get no action button.
                when {
                    video.complete -> TextButton({ play(video) }) {
                        Text("播放", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    video.state == Download.STATE_STOPPED ||
                        video.state == Download.STATE_FAILED ||
                        video.state == OfflinePolicy.PREPARE_FAILED ||
                        queue.paused -> TextButton({ library.resume(video) }) {
                        Text("继续", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    video.state == Download.STATE_DOWNLOADING ||
                        video.state == Download.STATE_QUEUED -> TextButton({ library.pause(video) }) {
                        Text("暂停", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
                // The delete button is hidden while removal is already in progress.
                if (video.state != Download.STATE_REMOVING) {
                    TextButton({ remove(video) }) { Text("删除", fontSize = 11.sp, color = textSecondary) }
                }
            }
        }
    }
    // The divider sits outside the swipe row, so it does not move with the swipe.
    HorizontalDivider(color = softLine)
}

/**
 * Groups several downloads of one series into a single card, with a summary of total size,
 * completed count and average progress. Tapping the card toggles a per-episode list with its own
 * play, resume, pause and cancel actions. It renders nothing for an empty list.
 */
@Composable
internal fun OfflineSeriesCard(
    videos: List<OfflineVideo>,
    library: OfflineLibrary,
    play: (OfflineVideo) -> Unit,
    remove: (List<OfflineVideo>) -> Unit,
    cover: String
) {
    // Returning early keeps first() and average() below from running on an empty list. first()
    // would throw there.
    if (videos.isEmpty()) return
    // The first video supplies the title and the series id used for the saved expansion state. The
    // card treats all videos as one series.
    val base = videos.first()
    // The expansion state is saved per series id, so each series card keeps its own open or closed
    // state.
    var expanded by rememberSaveable(base.metadata.seriesId) { mutableStateOf(false) }
    val complete = videos.count(OfflineVideo::complete)
    val done = complete == videos.size
    val bytes = videos.sumOf { it.bytes }
    // Complete videos count as 1, and the others use their progress ratio or 0 when it is null.
    // For example, three videos at complete, 0.5 and null average to (1 + 0.5 + 0) / 3 = 0.5.
    val progress = videos.map { video ->
        if (video.complete) 1f else OfflinePolicy.progress(video.percent) ?: 0f
    }.average().toFloat()
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // A single finished episode plays directly on tap. In every other case the tap
                    // only toggles the episode list.
                    if (videos.size == 1 && done) play(base) else expanded = !expanded
                }
                .padding(vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp)
        ) {
            PosterImage(cover, Modifier.width(50.dp), base.metadata.title, ratio = 4f / 5.44f)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    base.metadata.title,
                    color = darkText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text("${videos.size} 集 · ${OfflinePolicy.bytes(bytes)}", color = textSecondary, fontSize = 11.sp)
                Text(
                    if (done) "已下载 · 可离线观看" else "已完成 $complete 集 · 点击管理任务",
                    color = if (done) Color(0xFF3DDC97) else textSecondary,
                    fontSize = 11.sp
                )
                if (!done) {
                    Box(
                        Modifier
                            .height(3.dp)
                            .fillMaxWidth()
                            .background(softLine, RoundedCornerShape(99.dp))
                    ) {
                        // The bar width is the averaged progress. It is shown only while some
                        // episode is unfinished.
                        Box(Modifier.fillMaxHeight().fillMaxWidth(progress).background(accentGradient, RoundedCornerShape(99.dp)))
                    }
                }
            }
            // Passes the whole group to remove.
            TextButton({ remove(videos) }) {
                Text("全部删除", fontSize = 11.sp, color = textSecondary)
            }
        }
        if (expanded) {
            videos.forEach { video ->
                Row(
                    Modifier.fillMaxWidth().padding(start = 61.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        video.metadata.episodeTitle,
                        Modifier.weight(1f),
                        color = textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Unlike the single-video card, these actions ignore the queue's paused flag.
                    // Any state not matched here, including preparing and removing, shows a static
                    // preparing label.
                    when {
                        video.complete -> TextButton({ play(video) }) { Text("播放", fontSize = 10.sp) }
                        video.state == Download.STATE_STOPPED || video.state == Download.STATE_FAILED || video.state == OfflinePolicy.PREPARE_FAILED -> TextButton({ library.resume(video) }) { Text("继续", fontSize = 10.sp) }
                        video.state == Download.STATE_QUEUED || video.state == Download.STATE_DOWNLOADING -> TextButton({ library.pause(video) }) { Text("暂停", fontSize = 10.sp) }
                        else -> Text("准备中", color = textSecondary, fontSize = 11.sp)
                    }
                    // Cancelling one row passes a one-element list to the same remove callback
                    // used for the whole group.
                    TextButton({ remove(listOf(video)) }) { Text("取消", fontSize = 10.sp, color = textSecondary) }
                }
            }
        }
        HorizontalDivider(color = softLine)
    }
}
