/*
 * Builds a no-argument callback that hands paging state, cache key and result holders to
 * scope.loadMore.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Captures the MutableState holders themselves, so each invocation sees current cursor and flag
 * values rather than those at creation.
 */
internal fun loadMoreAction(
    scope: CoroutineScope,
    cursor: MutableState<String?>,
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    generation: MutableIntState,
    moreError: MutableState<Throwable?>,
    isHome: Boolean,
    api: YueApi,
    query: String,
    cursorTrail: PageCursorTrail,
    cacheKey: String,
    rows: MutableState<List<Series>>,
    error: MutableState<Throwable?>,
    heroes: MutableState<List<Series>>,
): () -> Unit = {
    scope.loadMore(cursorTrail, api, cacheKey, isHome, query, error, generation, loading, loadingMore, cursor,
        rows, heroes, moreError)
}
