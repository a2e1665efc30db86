/*
 * Lazy-list item body that renders a full-width load-more button; pressing it launches
 * loadMoreSearch in the given scope, sharing the page, query, reload, loading and error states
 * that the error item also uses.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

internal class LoadMoreItem(
    private val submitted: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: YueApi,
    private val loadingMore: MutableState<Boolean>,
    private val results: MutableState<Page>,
    private val reload: MutableIntState,
    private val moreError: MutableState<Throwable?>,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Both the label and the last argument read loadingMore: while it is true the text
        // switches to the loading label and the last argument becomes false.
        composer.bridge { PrimaryAction(
            if (loadingMore.value) "加载中…" else "加载更多",
            {
                scope.loadMoreSearch(
                    results,
                    submitted,
                    reload,
                    loadingMore,
                    api,
                    moreError,
                )
            },
            Modifier.fillMaxWidth(),
            !loadingMore.value,
        ) }
    }
}
