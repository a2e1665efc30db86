/*
 * Renders the catalog's failure state as a lazy-list item with a retry button. Each composition
 * turns the current error into display text. Each tap launches a new CatalogRefreshLoader in the
 * given scope with the same state holders the item holds, so the reload runs outside composition.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** List item shown when loading the catalog failed, with a retry action. */
internal class CatalogRetryItem(
    private val scope: CoroutineScope,
    private val cursorTrail: PageCursorTrail,
    private val api: YueApi,
    private val cacheKey: String,
    private val isHome: Boolean,
    private val error: MutableState<Throwable?>,
    private val generation: MutableIntState,
    private val loading: MutableState<Boolean>,
    private val moreError: MutableState<Throwable?>,
    private val heroes: MutableState<List<Series>>,
    private val rows: MutableState<List<Series>>,
    private val cursor: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading error.value here ties this item to that state, so a new error recomposes the
        // item with a fresh message.
        val message = messageFor(error.value)
        // The callback is kept across recompositions and rebuilt only when scope, cursorTrail,
        // api, cacheKey or isHome changes.
        val onRetry: () -> Unit = remember(
            scope,
            cursorTrail,
            api,
            cacheKey,
            isHome,
        ) {
            {
                scope.launch(
                    block = CatalogRefreshLoader(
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
        StatePanel("片单暂不可用", message, "重试", onRetry)
    }
}
