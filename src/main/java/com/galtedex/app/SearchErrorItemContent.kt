/*
 * Shows a search-failure panel with a message built from the current error, plus a retry action.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class SearchErrorItemContent(
    private val error: MutableState<Throwable?>,
    private val reload: MutableIntState
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The error is read during composition, so a new error value recomposes the panel with its
        // message.
        val current = error.value
        StatePanel(
            title = "搜索失败",
            message = messageFor(current),
            action = "重试",
            onAction = remember {
                {
                    reload.intValue += 1
                }
            }
        )
    }
}
