/*
 * Builds the local-and-cache screen as one LazyColumn whose rows depend on the downloadTab string.
 * The value "local" shows the import button and the imported videos. Any other value shows the
 * download summary, the tabs, the cached series or active tasks, and the cache footer. The class
 * keeps no state of its own: every toggle and confirmation is written into MutableState objects it
 * receives, such as editingDownloads, confirmRemove, confirmCacheRemove and clearDownloads, and
 * their owner acts on them. The active and complete lists are recomputed from downloads.value on
 * each composition.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LocalScreenContent(
    private val back: () -> Unit, private val editingDownloads: MutableState<Boolean>,
    private val downloads: State<List<OfflineVideo>>, private val downloadTab: MutableState<String>,
    private val library: OfflineLibrary, private val playOffline: (OfflineVideo) -> Unit, private val api: YueApi,
    private val store: LocalStore, private val onImport: () -> Unit, private val videos: List<LocalVideo>,
    private val play: (LocalVideo) -> Unit, private val confirmCacheRemove: MutableState<List<OfflineVideo>?>, private val clearDownloads: MutableState<Boolean>,
    private val confirmRemove: MutableState<LocalVideo?>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        LazyColumn(
            contentPadding = PaddingValues(top = 4.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item { LocalHeader(editingDownloads, back) }
            // The complete flag puts each download in exactly one of the two lists, so active.size
            // + complete.size equals downloads.value.size; for example, 3 active and 5 complete
            // give a total of 8.
            val active = downloads.value.filter { !it.complete }
            val complete = downloads.value.filter { it.complete }
            item { with(DownloadSummaryItem(complete, active, downloads, downloadTab)) { Item() } }
            item { with(DownloadTabsItem(downloadTab)) { Item() } }
            if (downloadTab.value != "local") {
                // "active" and "complete" narrow the list, any other tab shows every download
                val shown = when (downloadTab.value) {
                    "active" -> active
                    "complete" -> complete
                    else -> downloads.value
                }
                // The empty message sits above an empty set of group rows, and the footer below
                // still renders.
                if (shown.isEmpty()) {
                    item { with(DownloadEmptyItem(downloadTab)) { Item() } }
                }
                // one card per series, in first-seen order
                val groups = shown.groupBy { it.metadata.seriesId }.values.toList()
                // groupBy never yields an empty group, so first() cannot throw, and one group per
                // seriesId keeps these keys unique.
                // The active tab lists each task with its own progress, pause/resume and remove.
                if (downloadTab.value == "active") items(active, key = { "task:${it.id}" }) { video ->
                    OfflineVideoCard(video, library, playOffline, { confirmCacheRemove.value = listOf(it) })
                } else items(groups.size, key = { "cache:${groups[it].first().metadata.seriesId}" }) { index ->
                    with(OfflineSeriesItem(groups, library, playOffline, api, store, confirmCacheRemove)) { Content(index) }
                }
                // The clear-all row appears only in edit mode with at least one download, and it
                // only sets clearDownloads, so removal is left to whoever observes that state.
                if (editingDownloads.value && downloads.value.isNotEmpty()) {
                    item { with(ClearDownloadsButtonItem(clearDownloads)) { Content() } }
                }
                // The footer is shown on every download tab, including an empty one.
                item { CacheFooter(library) }
            }
            // This test is the exact opposite of the one above, so exactly one of the two branches
            // renders per composition.
            if (downloadTab.value == "local") {
                item { ImportButton(onImport) }
                item { LocalSectionTitle() }
                if (videos.isEmpty()) {
                    item { EmptyLocalVideos() }
                }
                // Rows are keyed by uri, so each imported video needs a distinct uri, because
                // LazyColumn keys must be unique.
                items(videos.size, key = { videos[it].uri }) { index ->
                    with(LocalVideoItem(videos, confirmRemove, play)) { Content(index) }
                }
                // This adds 40 dp below the last local row, on top of the 24 dp bottom content
                // padding.
                item { Spacer(Modifier.height(40.dp)) }
            }
        }
    }
}

@Composable
private fun LocalHeader(editingDownloads: MutableState<Boolean>, back: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f)) {
            ScreenTitle("本地与缓存", null, "←", back)
        }
        TextButton(onClick = { editingDownloads.value = !editingDownloads.value }) {
            Text(if (editingDownloads.value) "完成" else "管理")
        }
    }
}

@Composable
private fun DownloadSummary(
    complete: List<OfflineVideo>,
    active: List<OfflineVideo>,
    downloads: State<List<OfflineVideo>>,
    downloadTab: MutableState<String>
) {
    // Tapping a count switches downloadTab to that filter; the counts come from lists the caller
    // already split, while the total reads downloads.value.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { downloadTab.value = "active" }) { Text("下载中 ${active.size}") }
        TextButton(onClick = { downloadTab.value = "complete" }) { Text("已完成 ${complete.size}") }
        Text("共 ${downloads.value.size}")
    }
}

@Composable
private fun DownloadTabs(downloadTab: MutableState<String>) {
    Row(Modifier.fillMaxWidth()) {
        // The keys must match the strings tested in invoke(); "all" matches none of them and falls
        // to the branch that shows every download.
        listOf("local" to "本地", "all" to "全部", "active" to "下载中", "complete" to "已完成").forEach { (key, label) ->
            TextButton(onClick = { downloadTab.value = key }) {
                Text(label)
            }
        }
    }
}

@Composable
private fun EmptyDownloads(downloadTab: MutableState<String>) {
    // Only the active tab has its own message; "all" and "complete" share the generic empty text.
    Text(if (downloadTab.value == "active") "没有正在下载的视频" else "暂无缓存")
}

@Composable
private fun CacheGroupCard(
    group: List<OfflineVideo>,
    library: OfflineLibrary,
    playOffline: (OfflineVideo) -> Unit,
    api: YueApi,
    store: LocalStore,
    confirmCacheRemove: MutableState<List<OfflineVideo>?>
) {
    // The group must be non-empty, since play and the label both use group.first(); for example, a
    // series with 4 cached videos reads "seriesId · 4", and delete sets confirmCacheRemove to that
    // 4-element list.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { playOffline(group.first()) }, modifier = Modifier.weight(1f)) {
            Text("${group.first().metadata.seriesId} · ${group.size}")
        }
        TextButton(onClick = { confirmCacheRemove.value = group }) {
            Text("删除缓存")
        }
    }
}

@Composable
private fun ClearDownloadsButton(clearDownloads: MutableState<Boolean>) {
    TextButton(onClick = { clearDownloads.value = true }, modifier = Modifier.fillMaxWidth()) {
        Text("清空全部缓存")
    }
}

@Composable
private fun CacheFooter(library: OfflineLibrary) {
    Text("缓存仅保存在本机")
    OfflinePreferences(library)
}

@Composable
private fun ImportButton(onImport: () -> Unit) {
    TextButton(onClick = onImport, modifier = Modifier.fillMaxWidth()) {
        Text("导入本地视频")
    }
}

@Composable
private fun LocalSectionTitle() {
    Text("本地视频")
}

@Composable
private fun EmptyLocalVideos() {
    Text("还没有导入视频")
}

@Composable
private fun LocalVideoCard(
    video: LocalVideo,
    confirmRemove: MutableState<LocalVideo?>,
    play: (LocalVideo) -> Unit
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { play(video) }, modifier = Modifier.weight(1f)) {
            // The raw uri is the only label shown, capped at two lines.
            Text(video.uri.toString(), maxLines = 2)
        }
        // Removal is only requested here by setting confirmRemove.
        TextButton(onClick = { confirmRemove.value = video }) {
            Text("移除")
        }
    }
}
