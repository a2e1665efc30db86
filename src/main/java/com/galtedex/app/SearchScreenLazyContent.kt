/*
 * Builds the search screen as one lazy list from state that the caller owns and passes in. Content
 * wraps searchContent in a padded LazyColumn. Until a query is submitted, searchContent shows
 * search history, suggestions, ranked hot series, a poster grid and error or empty hints. Once a
 * query is submitted, it shows a results header, loading, error and empty states, the result rows
 * and paging controls. The class keeps no state of its own: the item composables it creates read
 * and write the shared MutableState values, and the list's contents follow them.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Each MutableState here is shared with the item composables, so a write from one item, such as a
 * retry or a new submission, changes what searchContent emits on the next pass.
 */
internal class SearchScreenLazyContent(
    private val recent: List<String>,
    private val api: YueApi,
    private val store: LocalStore,
    private val query: MutableState<String>,
    private val submitted: MutableState<String?>,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val detail: (String) -> Unit,
    private val rankings: () -> Unit,
    private val recommended: List<Series>,
    private val searchColumns: Int,
    private val scope: CoroutineScope,
    private val browse: () -> Unit,
    private val clearHistory: MutableState<Boolean>,
    private val pendingSearch: MutableState<String>,
    private val recentVersion: MutableIntState,
    private val reload: MutableIntState,
    private val suggestions: MutableState<List<SearchSuggestion>>,
    private val hot: MutableState<List<Series>>,
    private val error: MutableState<Throwable?>,
    private val loading: MutableState<Boolean>,
    private val moreError: MutableState<Throwable?>,
    private val results: MutableState<Page>,
    private val loadingMore: MutableState<Boolean>,
) {
    /**
     * Entry point: 16dp horizontal and 8dp vertical padding, with 8dp between items.
     */
    @Composable
    fun Content() {
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            searchContent()
        }
    }

    /**
     * The submitted value picks between two item sets that never appear together; only the history
     * item is common to both.
     */
    private fun LazyListScope.searchContent() {
            if (recent.isNotEmpty()) {
                item {
                    // The history item gets the query, submission and reload state, so tapping an
                    // entry can start a search from inside the list.
                    SearchHistoryItemContent(clearHistory, recent, api, store, query, submitted, keyboard, focus, pendingSearch, recentVersion, reload)(this)
                }
            }
            // Nothing submitted yet: suggestions, hot list and recommendations instead of results
            if (submitted.value == null) {
                // The list is read once, so the key lambda and the item content index the same
                // snapshot.
                val suggestionItems = suggestions.value
                // LazyColumn keys must be unique across the whole list, so every suggestion needs
                // a distinct seriesId.
                items(
                    count = suggestionItems.size,
                    key = { index -> suggestionItems[index].seriesId },
                ) { index ->
                    SearchSuggestionContent(suggestionItems, keyboard, detail)(this, index)
                }
                if (hot.value.isNotEmpty()) {
                    item { RankingsHeading(rankings)(this, currentComposer, 0) }
                    // withIndex keeps each hot entry's position, so SearchSeriesContent receives its rank
                    // along with the series.
                    val hotItems = hot.value.withIndex().toList()
                    items(
                        count = hotItems.size,
                        key = { index -> "hot:${hotItems[index].value.id}" },
                    ) { index ->
                        SearchSeriesContent(
                            hotItems,
                            query,
                            store,
                            api,
                            submitted,
                            keyboard,
                            focus,
                            pendingSearch,
                            recentVersion,
                            reload,
                        )(this, index)
                    }
                }
                // With 10 hot series, the first 6 fill the grid. With none, the grid falls back to
                // the recommended list.
                val catalogRows = if (hot.value.isNotEmpty()) hot.value.take(6) else recommended
                if (catalogRows.isNotEmpty()) {
                    item {
                        RecommendedHeader()
                    }
                    // With 5 series and 3 columns, this gives rows of 3 and 2; chunked requires
                    // searchColumns to be positive.
                    val recommendedRows = catalogRows.chunked(searchColumns)
                    items(
                        count = recommendedRows.size,
                        key = null,
                    ) { index ->
                        PosterGridRow(recommendedRows[index], detail, searchColumns)
                    }
                }
                if (error.value != null) {
                    item { ErrorItem(scope, submitted, api, error, reload, loading, moreError, hot, results, pendingSearch) }
                }
                // The hint is shown only when there are no hot series, no history and no error.
                if (hot.value.isEmpty() && recent.isEmpty() && error.value == null) {
                    item { EmptyHint() }
                }
            } else {
                item {
                    ResultsHeader(results)
                }
                if (loading.value) {
                    item { LoadingIndicator() }
                }
                if (error.value != null) {
                    item {
                        SearchErrorItemContent(error, reload)(this)
                    }
                }
                // The empty state waits until loading has ended without an error, so it never
                // flashes during a fetch.
                if (!loading.value && error.value == null && results.value.items.isEmpty()) {
                    item { SearchEmptyItemContent(browse)(this) }
                }
                // Result keys use the series id, so repeated ids across appended pages would
                // collide.
                val resultItems = results.value.items
                items(
                    count = resultItems.size,
                    key = { index -> resultItems[index].id },
                ) { index ->
                    ResultItem(resultItems[index], detail)
                }
                // A paging failure is shown below the rows already loaded, and the loaded results
                // stay in place.
                if (moreError.value != null) {
                    item {
                        LoadMoreErrorItem(submitted, scope, api, moreError, results, reload, loadingMore)(this, currentComposer, 0)
                    }
                }
                // A null cursor means no further page. While a load-more error is shown, retrying
                // goes through LoadMoreErrorItem instead.
                if (results.value.nextCursor != null && moreError.value == null) {
                    item {
                        LoadMoreItem(submitted, scope, api, loadingMore, results, reload, moreError)(this, currentComposer, 0)
                    }
                }
            }
    }
}
