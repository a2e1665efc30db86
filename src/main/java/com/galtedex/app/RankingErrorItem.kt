/*
 * Shows a failure panel for a ranking list, with its message taken from messageFor on the current
 * error. Retry launches refreshRanking for the same type and category and writes into the caller's
 * loading, error, rows and description states.
 */
package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
@Composable
internal fun RankingErrorItem(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    api: com.galtedex.app.YueApi,
    type: String,
    category: String,
    error: androidx.compose.runtime.MutableState<kotlin.Throwable?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    rows: androidx.compose.runtime.MutableState<List<com.galtedex.app.Series>>,
    description: androidx.compose.runtime.MutableState<String>,
) {
    val message = com.galtedex.app.messageFor(error.value)
    // The retry lambda is keyed only on the scope, api, type and category; the state holders are
    // used as they were captured when the lambda was made.
    val onRetry = remember<() -> Unit>(coroutineScope, api, type, category) {
        {
            coroutineScope.launch {
                com.galtedex.app.refreshRanking(
                    api = api,
                    type = type,
                    category = category,
                    loading = loading,
                    error = error,
                    rows = rows,
                    description = description,
                )
            }
        }
    }
    com.galtedex.app.StatePanel(
        "榜单暂不可用",
        message,
        "重试",
        onRetry,
    )
}
