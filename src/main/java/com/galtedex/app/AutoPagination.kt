/*
 * Triggers loading of the next catalog page when the list scrolls its footer into view, and draws
 * that footer. AutoLoadNextPage watches the LazyListState's visible items for one keyed by
 * paginationFooterKey(cursor), so the list must give its footer that exact key for loading to
 * fire. PaginationFooter shows a spinner with a loading message, or a prompt to keep scrolling.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each cursor gives a distinct key, so a new page's footer is a new item that must become visible
 * again before the next load.
 */
internal fun paginationFooterKey(cursor: String): String =
    "catalog-pagination-footer:$cursor"

@Composable
internal fun AutoLoadNextPage(
    list: LazyListState,
    nextPage: String?,
    canLoad: Boolean,
    load: () -> Unit,
) {
    // rememberUpdatedState lets the long-running effect read the newest arguments without
    // restarting, since the effect is keyed only on list.
    val latestNextPage = rememberUpdatedState(nextPage)
    val latestCanLoad = rememberUpdatedState(canLoad)
    val latestLoad = rememberUpdatedState(load)
    LaunchedEffect(list) {
        // Emits the cursor while the footer for it is visible, null otherwise
        snapshotFlow {
            val cursor = latestNextPage.value
            if (cursor == null || !latestCanLoad.value) {
                null
            } else {
                val footerKey = paginationFooterKey(cursor)
                // For example, cursor "p2" matches only an item keyed
                // "catalog-pagination-footer:p2".
                if (list.layoutInfo.visibleItemsInfo.any { item -> item.key == footerKey }) {
                    cursor
                } else {
                    null
                }
            }
        }.collect { cursor ->
            if (cursor != null) latestLoad.value()
        }
    }
}

@Composable
internal fun PaginationFooter(loading: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner and its spacing appear only while loading; otherwise just the prompt text is
        // shown.
        if (loading) {
            CircularProgressIndicator(Modifier.size(16.dp), color = mutedText, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        }
        Text(
            if (loading) "正在加载…" else "继续下滑加载更多",
            color = mutedText,
            fontSize = 12.sp,
        )
    }
}
