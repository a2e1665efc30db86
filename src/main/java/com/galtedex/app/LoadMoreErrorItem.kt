/*
 * Lazy-list item body for a failed load-more request: it shows an error panel whose retry button
 * launches loadMoreSearch again in the given scope, with the same shared page, query, reload,
 * loading and error states.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoadMoreErrorItem(
    private val submitted: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: YueApi,
    private val moreError: MutableState<Throwable?>,
    private val results: MutableState<Page>,
    private val reload: MutableIntState,
    private val loadingMore: MutableState<Boolean>,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // The message is built from moreError.value on each invocation, so the panel reflects
        // whichever failure was stored last.
        composer.bridge { StatePanel(
            "加载更多失败",
            messageFor(moreError.value),
            "重试",
        ) { scope.loadMoreSearch(results, submitted, reload, loadingMore, api, moreError) } }
    }
}
