/*
 * Shows the playback speed label, formatting the Float the Kotlin way, for example 1.0×.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SpeedText(speed: Float) {
    Text(
        text = "播放倍速 · ${speed}×"
    )
}
