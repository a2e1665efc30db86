/*
 * Builds the favorites list as one lazy column: a header item, an empty-state item only when
 * nothing is displayed, then one swipeable row per displayed favorite. Each row draws its cover
 * poster and reads its watch progress from the first history entry for the same series. The
 * editing, filter and remove states are shared MutableStates passed in from outside. Both the
 * swipe action and the edit-mode button are handed the row and the remove state.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class FavoritesScreenContent(
    val rootTab: Boolean,
    val back: () -> Unit,
    val rows: List<Favorite>,
    val search: () -> Unit,
    val editing: MutableState<Boolean>,
    val filter: MutableState<String>,
    val displayed: List<Favorite>,
    val browse: () -> Unit,
    val api: YueApi,
    val store: LocalStore,
    val histories: List<History>,
    val detail: (String) -> Unit,
    val remove: MutableState<Favorite?>
) {
    @Composable
    operator fun invoke() {
        // The bottom inset from LocalBottomNavInset is added to the 24 dp so the last row can
        // scroll clear of the bottom navigation.
        val contentPadding = PaddingValues(
            start = 0.dp,
            top = 4.dp,
            end = 0.dp,
            bottom = 24.dp + LocalBottomNavInset.current
        )
        val verticalArrangement = Arrangement.spacedBy(0.dp)
        val content: LazyListScope.() -> Unit = {
            item {
                // The item is called directly as a composable, with the item scope as receiver,
                // the current composer and zero change flags.
                FavoritesHeaderItem(
                    rootTab = rootTab,
                    back = back,
                    rows = rows,
                    search = search,
                    editing = editing,
                    filter = filter
                )(this, currentComposer, 0)
            }
            if (displayed.isEmpty()) item {
                // The header still renders when the list is empty, and the items call below then
                // adds nothing because its count is 0.
                FavoritesEmptyItem(
                    rootTab = rootTab,
                    browse = browse
                )(this, currentComposer, 0)
            }
            items(
                count = displayed.size,
                key = { index -> displayed[index].id },
                contentType = { null }
            ) { index ->
                val row = displayed[index]
                // Rows are keyed by favorite id, and Compose requires keys to be unique, so
                // duplicate ids in displayed would clash.
                val poster = storedPoster(
                    api = api,
                    store = store,
                    seriesId = row.id,
                    coverUrl = row.coverUrl
                )
                // Null when no history matches, which gives the "已加入追剧" subtitle, no progress bar
                // and the "观看" action.
                val progress = histories.firstOrNull { item -> item.seriesId == row.id }
                SwipeActionRow(
                    actionLabel = "取消收藏",
                    onAction = RemoveFavoriteAction(row, remove),
                    content = {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The subtitle is "已看完" whenever completed is set, regardless of
                            // position. Progress is position over duration, so 30000 of 120000 ms
                            // gives 0.25. A zero or negative duration yields null, which avoids
                            // dividing by zero.
                            LibraryRow(
                                cover = poster,
                                title = row.title,
                                subtitle = if (progress == null) "已加入追剧" else if (progress.completed) "已看完" else "看到 ${formatTime(progress.positionMs)}",
                                progress = if (progress == null || progress.durationMs <= 0L) null else progress.positionMs.toFloat() / progress.durationMs.toFloat(),
                                action = if (progress == null) "观看" else "续播",
                                open = OpenFavoriteAction(detail, row)
                            )
                            // The remove button appears only while editing is true.
                            if (editing.value) TextButton(onClick = RemoveFavoriteMenuAction(row, remove)) {
                                Text("移除", color = coral)
                            }
                        }
                    }
                )
            }
        }
        LazyColumn(
            contentPadding = contentPadding,
            verticalArrangement = verticalArrangement,
            content = content
        )
    }
}
