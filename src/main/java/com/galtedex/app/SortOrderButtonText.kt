/*
 * Shows the sort button's label, which names the action rather than the current order: 改为正序 while
 * isDescending is true, and the descending, newest-first text otherwise.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SortOrderButtonText(
    private val descending: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(if (isDescending(descending)) "改为正序" else "倒序 · 最新集在前")
    }
}
