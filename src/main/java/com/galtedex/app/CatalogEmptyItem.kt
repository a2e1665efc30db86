/*
 * Renders the catalog's empty state as a lazy-list item whose button starts a full catalog reload.
 * The item only holds the scope, API, cursor trail, cache key and Compose state holders. On each
 * tap it packs them into a CatalogEmptyRefreshLoader and launches that as a coroutine in the given
 * scope, so the loading work runs outside composition.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** List item shown when the catalog has nothing to display, with a refresh action. */
internal class CatalogEmptyItem(
    private val scope: CoroutineScope,
    private val cursorTrail: PageCursorTrail,
    private val api: YueApi,
    private val cacheKey: String,
    private val isHome: Boolean,
    private val generation: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<Throwable?>,
    private val moreError: MutableState<Throwable?>,
    private val heroes: MutableState<List<Series>>,
    private val rows: MutableState<List<Series>>,
    private val cursor: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The callback is remembered so recomposition reuses it. It is rebuilt only when one of
        // these five keys changes, not when any of the state holders change.
        val onRefresh: () -> Unit = remember(
            scope,
            cursorTrail,
            api,
            cacheKey,
            isHome,
        ) {
            {
                // Each tap launches a new coroutine with a fresh loader instance.
                scope.launch(
                    block = CatalogEmptyRefreshLoader(
                        cursorTrail,
                        api,
                        cacheKey,
                        generation,
                        loading,
                        error,
                        moreError,
                        isHome,
                        heroes,
                        rows,
                        cursor,
                    ),
                )
            }
        }
        StatePanel("暂无内容", "这个分类暂时没有可展示的内容。", "刷新", onRefresh)
    }
}
