package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Retry label: asks to pick the video again for local targets, otherwise offers a retry. */
@Composable
fun RowScope.RetryLabel(target: PlayTarget) {
    Text(if (target.local != null) "重新选择视频" else "重试", color = coral)
}
