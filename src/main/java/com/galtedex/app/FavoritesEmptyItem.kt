/*
 * Renders the favorites list's empty-state item as one lazy item by handing fixed texts to
 * StatePanel.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class FavoritesEmptyItem(private val rootTab: Boolean, private val browse: () -> Unit) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) = composer.bridge {
        // The action label and the callback are passed only on the root tab; elsewhere both are
        // null.
        StatePanel(
            "暂无追剧",
            "收藏喜欢的影片，随时接着看。",
            if (rootTab) "去剧场看看" else null,
            if (rootTab) browse else null,
        )
    }
}
