/*
 * Wraps the call to loadMoreSearch in a no-argument callable, so the search screen can hand one
 * object to a list as its load-more callback.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class LoadMoreSearchAction(
    private val scope: CoroutineScope,
    private val results: MutableState<Page>,
    private val submitted: MutableState<String?>,
    private val reload: MutableIntState,
    private val loadingMore: MutableState<Boolean>,
    private val api: YueApi,
    private val moreError: MutableState<Throwable?>
) : () -> Unit {
    /**
     * Each call forwards the same captured states, so loadMoreSearch reads and writes the shared
     * results, loading flag and error; nothing is stored here.
     */
    override fun invoke() {
        scope.loadMoreSearch(
            current = results,
            query = submitted,
            reload = reload,
            loadingMore = loadingMore,
            api = api,
            moreError = moreError
        )
    }

}
