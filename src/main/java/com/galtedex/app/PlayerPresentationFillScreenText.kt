/*
 * Shows the video scaling mode as a label: fill screen when fillScreen is true, otherwise full
 * picture.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.FillScreenText(fillScreen: Boolean) {
    Text(
        text = "画面显示 · ${if (fillScreen) "铺满屏幕" else "完整画面"}"
    )
}
