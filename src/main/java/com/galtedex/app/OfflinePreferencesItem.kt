/*
 * A lazy-list entry that shows the offline preferences for the given library, passing a fixed true
 * flag.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// 离线缓存偏好设置项。
internal class OfflinePreferencesItem(private val library: OfflineLibrary) {
    @Composable
    fun LazyItemScope.Content() {
        OfflinePreferences(library, true)
    }
}
