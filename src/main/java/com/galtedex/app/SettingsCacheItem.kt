package com.galtedex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier

/**
 * Renders ClearCacheContent inside a full-width GlassPanel as a lazy-list item, passing
 * both states on.
 */
internal class SettingsCacheItem(private val confirmCacheClear: MutableState<Boolean>, private val cleared: MutableState<Boolean>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        GlassPanel(Modifier.fillMaxWidth()) {
            ClearCacheContent(confirmCacheClear, cleared)(this, currentComposer, 0)
        }
    }
}
