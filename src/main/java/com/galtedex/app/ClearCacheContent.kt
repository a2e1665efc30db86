/*
 * Lays out the clear-cache setting as a title, a note that cached films, favourites, history and
 * imported videos are kept, and a button whose label shows whether a clear has happened. The class
 * implements the composable lambda shape (scope, composer, changed), so callers invoke it directly
 * with a Composer.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

internal class ClearCacheContent(
    private val confirmCacheClear: MutableState<Boolean>,
    private val cleared: MutableState<Boolean>,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) = composer.bridge {
        Text("清除缓存", color = darkText)
        Text("不会删除已缓存影片、收藏、历史或导入的视频", color = mutedText, fontSize = 12.sp)
        // Clicking only raises confirmCacheClear; nothing is cleared by this button itself.
        val onClick = remember {{confirmCacheClear.value = true}}
        TextButton(
            onClick = onClick,
            content = { ClearCacheLabel(cleared = cleared)(this, currentComposer, 0) }
        )
    }
}
