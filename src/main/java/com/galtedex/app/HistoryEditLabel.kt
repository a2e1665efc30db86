/*
 * Shows the history edit toggle's label: "完成" while editing is true and "管理" otherwise, in 12 sp
 * secondary-colored text inside a row.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class HistoryEditLabel(
    val editing: MutableState<Boolean>
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (editing.value) "完成" else "管理",
            color = textSecondary,
            fontSize = 12.sp
        )
    }
}
