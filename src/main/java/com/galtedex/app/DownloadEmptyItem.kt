/*
 * Renders the download list's empty-state panel. The title depends only on whether the shared tab
 * equals "active"; every other tab shares one title.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DownloadEmptyItem(
    private val downloadTab: MutableState<String>
) {
@Composable
fun LazyItemScope.Item() {
    StatePanel(
                                if (downloadTab.value == "active") "暂无下载任务" else "还没有缓存影片",
                                "在播放页选择下载，完成后即可离线观看。"
                            )
}
}
