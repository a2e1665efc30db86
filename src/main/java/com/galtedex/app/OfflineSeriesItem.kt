/*
 * Turns the group of offline videos at one lazy-list index into a series card. Its remove action
 * records the whole group for confirmation, and its poster comes from the first video's series id
 * and cover URL.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// 已下载番剧：每组离线视频渲染为一张卡片，海报按首个视频的剧集 id 与封面地址获取。
class OfflineSeriesItem(
    private val items: List<List<OfflineVideo>>,
    private val library: OfflineLibrary,
    private val playOffline: (OfflineVideo) -> Unit,
    private val api: YueApi,
    private val store: LocalStore,
    private val confirmCacheRemove: MutableState<List<OfflineVideo>?>
) {
    @Composable fun LazyItemScope.Content(index: Int) {
        val files = items[index]
        // Remembered without keys because the handler depends only on the shared state, not on
        // this row's files.
        val onRemoveCache = remember {
            ConfirmCacheRemoveHandler(
                confirmCacheRemove = confirmCacheRemove
            )
        }
        // first() throws on an empty group, so every group in items needs at least one video.
        val id = files.first().metadata.seriesId
        OfflineSeriesCard(
            videos = files,
            library = library,
            play = playOffline,
            remove = onRemoveCache,
            cover = storedPoster(api, store, id, files.first().metadata.coverUrl ?: "")
        )
    }
}
