/*
 * Renders the clear-cache button text in coral, showing "clear cache" until the shared cleared
 * state becomes true and "cache cleared" after that.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class ClearCacheLabel(
    private val cleared: MutableState<Boolean>,
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = composer.bridge {
        Text(if (cleared.value) "缓存已清理" else "清理缓存", color = coral)
    }
}
