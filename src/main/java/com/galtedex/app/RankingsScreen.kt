/*
 * Shows rankings picked by two chip rows: the ranking type and the category. Both selections, the
 * loaded rows, their description and the loading and error flags live in remembered MutableStates.
 * A LaunchedEffect keyed on type and category calls refreshRanking to fill those states. The list
 * shows the description, then one of the error, loading or empty items, and then the rows.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException

/** The ranking types the server computes, with their tab labels. */
internal val rankingTypes = listOf("hot" to "热播榜", "score" to "高分榜", "latest" to "新片榜", "search" to "热搜榜")

/** Rankings by type and category ("all" for every category). */
@Composable
fun RankingsScreen(api: YueApi, openSeries: (String) -> Unit, onSearch: () -> Unit) {
    val type = remember { mutableStateOf("hot") }
    val category = remember { mutableStateOf("all") }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<Throwable?>(null) }
    val rows = remember { mutableStateOf<List<Series>>(emptyList()) }
    val description = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Changing either tab cancels the running load and starts a new one. The cancellation reaches
    // refreshRanking as a CancellationException, which it rethrows.
    LaunchedEffect(type.value, category.value) {
        refreshRanking(api, type.value, category.value, loading, error, rows, description)
    }
    Column(Modifier.fillMaxSize().background(WarmBase).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("排行榜", Modifier.weight(1f), color = DarkText, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            PrototypeIcon("search", "搜索", onSearch)
        }
        // Row 0 holds the ranking types. Row 1 holds "all" followed by homeCategories, and the row
        // index picks which state a chip writes.
        listOf(rankingTypes, listOf("all" to "全部") + homeCategories).forEachIndexed { row, tabs ->
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                val state = if (row == 0) type else category
                tabs.forEach { (id, label) -> PrototypeChip(label, state.value == id) { state.value = id } }
            }
        }
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 24.dp + LocalBottomNavInset.current),
        ) {
            if (description.value.isNotBlank()) item { RankingDescriptionItem(description) }
            // An error outranks the loading and empty items. The spinner shows only while no rows
            // are loaded, so a reload keeps the previous rows on screen.
            if (error.value != null) {
                item { RankingErrorItem(scope, api, type.value, category.value, error, loading, rows, description) }
            } else if (loading.value && rows.value.isEmpty()) {
                item { LoadingIndicator() }
            } else if (rows.value.isEmpty()) {
                // Shown only when loading has finished with no error and no rows.
                item(content = ComposableSingletons.CatalogScreensKt.lambda1979950241)
            }
            val content = RankingItemContent(category.value, type.value, rows, openSeries)
            // Rows render below any status item, so after a failed reload the old rows stay
            // visible under the error. Keys are series ids, and LazyColumn rejects duplicate keys,
            // so ids within a ranking must be unique.
            items(rows.value.size, key = { rows.value[it].id }) { content(this, it) }
        }
    }
}

/** Loads the ranking of type in category into rows and its description. */
internal suspend fun refreshRanking(
    api: YueApi,
    type: String,
    category: String,
    loading: MutableState<Boolean>,
    error: MutableState<Throwable?>,
    rows: MutableState<List<Series>>,
    description: MutableState<String>,
) {
    // Clearing the error before the request makes the error item give way to the loading state
    // while retrying.
    loading.value = true
    error.value = null
    try {
        // The "all" pseudo-category is sent as null, meaning no category filter.
        val ranking = api.rankings(type, category.takeUnless { it == "all" })
        rows.value = ranking.items
        description.value = rankingDescription(ranking)
    } catch (cause: CancellationException) {
        // Rethrowing lets the coroutine end as cancelled, so a tab switch is not recorded as a
        // load error.
        throw cause
    } catch (cause: Exception) {
        // Any other failure is stored for display, and rows and description keep their previous
        // values.
        error.value = cause
    } finally {
        // Runs on success, on failure and on cancellation alike.
        loading.value = false
    }
}
