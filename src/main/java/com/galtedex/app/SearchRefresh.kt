/*
 * Suspending wrapper that passes all of its arguments unchanged and in the same order to
 * refreshResults. It does no state work of its own, and it must be called from a coroutine.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun searchRefresh(
    api: YueApi,
    submitted: MutableState<String?>,
    reload: MutableIntState,
    loading: MutableState<Boolean>,
    error: MutableState<Throwable?>,
    moreError: MutableState<Throwable?>,
    hot: MutableState<List<Series>>,
    results: MutableState<Page>,
    pendingSearch: MutableState<String>,
) {
    refreshResults(
        api,
        submitted,
        reload,
        loading,
        error,
        moreError,
        hot,
        results,
        pendingSearch,
    )
}
