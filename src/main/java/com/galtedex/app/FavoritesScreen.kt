package com.galtedex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Favorites ("favorites" route) and the follow tab (rootTab): the stored favorites with their watch
 * progress, reloaded on every favorite change; a remove set by FavoritesScreenContent is written here.
 */
@Composable
fun FavoritesScreen(
    api: YueApi,
    store: LocalStore,
    back: () -> Unit,
    openSeries: (String) -> Unit,
    rootTab: Boolean,
    search: (() -> Unit)?,
    browse: (() -> Unit)?,
) {
    val changes by LocalStore.favoriteChanges.collectAsState()
    var rows by remember { mutableStateOf(emptyList<Favorite>()) }
    var histories by remember { mutableStateOf(emptyList<History>()) }
    LaunchedEffect(changes) {
        withContext(Dispatchers.IO) {
            rows = store.favorites()
            histories = store.histories()
        }
    }
    val editing = rememberSaveable { mutableStateOf(false) }
    val filter = rememberSaveable { mutableStateOf("全部") }
    val remove = remember { mutableStateOf<Favorite?>(null) }
    val pending = remove.value
    LaunchedEffect(pending) {
        if (pending != null) store.persistFavorite(pending.id, pending.title, pending.coverUrl, false) { remove.value = null }
    }
    // The filter reads the same first history row as the progress shown on each row.
    val displayed = rows.filter { row ->
        val completed = histories.firstOrNull { it.seriesId == row.id }?.completed == true
        when (filter.value) {
            "未看完" -> !completed
            "已看完" -> completed
            else -> true
        }
    }
    FavoritesScreenContent(
        rootTab, back, rows, search ?: {}, editing, filter, displayed, browse ?: {}, api, store, histories, openSeries, remove,
    )()
}

