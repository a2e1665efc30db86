/*
 * Shows a fixed empty-result panel whose only action calls the browse callback passed in.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SearchEmptyItemContent(
    private val browse: () -> Unit
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The texts are constant, and only the action comes from the caller.
        StatePanel(
            title = "没有找到相关作品",
            message = "换个关键词试试，或浏览片库。",
            action = "去片库",
            onAction = browse
        )
    }
}
