/*
 * Renders the local video at one lazy-list index. Swiping asks for its removal through
 * confirmRemove, and the card content plays it.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// 本地视频：侧滑“移出列表”，行内容负责播放。
class LocalVideoItem(
    private val items: List<LocalVideo>,
    private val confirmRemove: MutableState<LocalVideo?>,
    private val play: (LocalVideo) -> Unit
) {
    @Composable
    @Suppress("UnusedReceiverParameter")
    fun LazyItemScope.Content(index: Int) {
        val video = items[index]
        // Keyed on the video, so a reused slot that shows a different entry rebuilds the handler
        // instead of keeping the old target.
        val onAction = remember(video) { RemoveVideoClick(video, confirmRemove) }
        SwipeActionRow(
            actionLabel = "移出列表",
            onAction = onAction
        ) {
            VideoCardContent(video, play, confirmRemove)
        }
    }
}
