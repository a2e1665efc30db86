/*
 * Merges device and cloud history into one column; cloud rows appear only for a logged-in user, as
 * HistoryCard when a store is passed and as a plain LibraryRow otherwise.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Local history first, then the cloud rows this device does not hold (same media key); cloud rows
 * open through HistoryCard, local ones straight through onOpenLocal.
 */
@Composable
fun UnifiedHistoryList(
    localHistory: List<History>,
    cloudHistory: List<History>,
    loggedIn: Boolean,
    hasMore: Boolean,
    onOpenLocal: (History) -> Unit,
    store: LocalStore? = null,
) {
    val localKeys = localHistory.mapTo(HashSet()) { it.mediaKey }
    Column {
        localHistory.forEach { row ->
            LibraryRow(
                cover = row.coverUrl,
                title = row.title,
                subtitle = historyStatus(row),
                progress = historyProgress(row),
                action = "续播",
                open = { onOpenLocal(row) },
            )
        }
        if (loggedIn) {
            // Cloud rows whose mediaKey a local row already has are dropped, and distinctBy keeps
            // only the first remaining cloud row per mediaKey, so one media never shows twice.
            cloudHistory.filter { it.mediaKey !in localKeys }.distinctBy { it.mediaKey }.forEach { row ->
                if (store != null) HistoryCard(row, store, onOpenLocal)
                else LibraryRow(row.coverUrl, row.title, historyStatus(row), historyProgress(row), "续播", { onOpenLocal(row) })
            }
            if (hasMore) Text("仅显示最近 50 条云端记录", color = mutedText, fontSize = 12.sp)
        }
    }
}
