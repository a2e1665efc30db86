/*
 * Builds the scrolling catalog body as a LazyColumn whose items are chosen from shared state
 * holders: a loading skeleton, retry and empty items, home sections or a filtered poster grid, a
 * load-more error, a pagination footer and an end marker. The getters read each holder's current
 * value when the list is built, so nothing is cached in the instance. Retry, empty and load-more
 * actions receive the same holders, so the results they write appear here on the next build. Home
 * mode lays out the sections returned by homeSections, and other mode chunks the filtered list by
 * the column count.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

internal class CatalogBodyContent(
    private val listState: LazyListState,
    private val scope: CoroutineScope,
    private val cursorTrail: PageCursorTrail,
    private val api: YueApi,
    private val cacheKey: String,
    private val isHome: Boolean,
    private val detail: (String) -> Unit,
    private val columns: Int,
    private val store: LocalStore,
    private val onHistory: () -> Unit,
    private val openHistory: (History) -> Unit,
    private val selectCategory: (String) -> Unit,
    private val filtered: List<Series>,
    private val query: String,
    private val loadingState: MutableState<Boolean>,
    private val rowsState: MutableState<List<Series>>,
    private val heroesState: MutableState<List<Series>>,
    private val errorState: MutableState<Throwable?>,
    private val generationState: MutableIntState,
    private val moreErrorState: MutableState<Throwable?>,
    private val cursorState: MutableState<String?>,
    private val recentState: MutableState<List<History>>,
    private val loadingMoreState: MutableState<Boolean>,
) {
    /**
     * Each getter reads .value on every access instead of keeping a copy, so every check below
     * sees the latest state.
     */
    private val rows: List<Series> get() = rowsState.value
    private val heroes: List<Series> get() = heroesState.value
    private val error: Throwable? get() = errorState.value
    private val moreError: Throwable? get() = moreErrorState.value
    private val recent: List<History> get() = recentState.value

    @Composable
    operator fun invoke() {
        // The bottom padding is the 24dp base plus the current LocalBottomNavInset value.
        LazyColumn(
            state = listState,
            contentPadding =
                PaddingValues(
                    start = 16.dp,
                    top = 2.dp,
                    end = 16.dp,
                    bottom = 24.dp + LocalBottomNavInset.current,
                ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) { catalogLazyContent() }
    }

    private fun LazyListScope.catalogLazyContent() {
        // The skeleton appears only before any rows or heroes exist, so a reload keeps the
        // existing content on screen.
        if (loadingState.value && rows.isEmpty() && heroes.isEmpty()) {
            item { ReloadSkeleton() }
        }
        error?.let {
            item { CatalogRetryItem(scope, cursorTrail, api, cacheKey, isHome, errorState, generationState, loadingState, moreErrorState, heroesState, rowsState, cursorState).run { invoke() } }
        }
        // This requires no loading and no error, so the empty item never appears alongside the
        // skeleton or the retry item.
        if (!loadingState.value && error == null && rows.isEmpty() && heroes.isEmpty()) {
            item {
                CatalogEmptyItem(scope, cursorTrail, api, cacheKey, isHome, generationState, loadingState, errorState, moreErrorState, heroesState, rowsState, cursorState).run { invoke() }
            }
        }
        if (isHome) {
            // LazyColumn rejects duplicate keys, so "hero", "continue" and the category heading
            // keys must stay distinct from poster row keys.
            if (heroes.isNotEmpty()) item(key = "hero") { CatalogHeroCarouselItem(store, detail, heroesState).run { invoke() } }
            if (recent.isNotEmpty()) item(key = "continue") { ContinueWatchingRow(onHistory, recentState, openHistory) }
            homeSections(rows).forEach { (category, items) ->
                item(key = "heading:$category") { CategoryHeader(selectCategory, category) }
                // Home sections are laid out three posters per row.
                items.chunked(3).forEach { chunk ->
                    showPosterRow(this, detail, columns, isHome, chunk)
                }
            }
        } else {
            // For example, 7 filtered series with 3 columns give rows of 3, 3 and 1.
            filtered.chunked(columns).forEach { chunk ->
                showPosterRow(this, detail, columns, isHome, chunk)
            }
            // This shows only when data has loaded but the filters removed every row.
            if (rows.isNotEmpty() && filtered.isEmpty()) {
                item { EmptyFiltersState() }
            }
        }
        if (moreError != null) {
            item {
                StatePanel("加载更多失败", messageFor(moreError), "重试") {
                    scope.loadMore(cursorTrail, api, cacheKey, isHome, query, errorState, generationState, loadingState, loadingMoreState, cursorState, rowsState, heroesState, moreErrorState)
                }
            }
        }
        // The footer is shown only while a next cursor exists and no load-more error is displayed.
        cursorState.value?.takeIf { moreError == null }?.let {
            // The key is derived from the cursor, so each new cursor produces a separate footer
            // item.
            item(key = paginationFooterKey(it)) { PaginationFooter(loadingMoreState.value) }
        }
        // The end marker is shown outside home mode only, once no cursor remains and at least one
        // row was loaded.
        if (!isHome && cursorState.value == null && rows.isNotEmpty()) {
            item { EndOfListState() }
        }
    }

    /**
     * Uses the first series id as the item key, so the row must be non-empty (chunked never yields
     * empty chunks), and first ids must be unique across all rows. On home, sourceContext is
     * "home_" plus the first item's categoryId, or "home_recommend" when that id is null; for
     * example, categoryId "anime" gives "home_anime".
     */
    private fun showPosterRow(
        scope: LazyListScope,
        detail: (String) -> Unit,
        columns: Int,
        isHome: Boolean,
        row: List<Series>,
    ) {
        scope.apply {
            item(key = row.first().id) { PosterGridRow(row, detail, columns, showLabel = true, sourceContext = if (isHome) "home_${row.firstOrNull()?.categoryId ?: "recommend"}" else null) }
        }
    }
}
