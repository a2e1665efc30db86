package com.galtedex.app

import androidx.compose.runtime.Composable

/** The subtitle of a history row: done, or the position reached. */
internal fun historyStatus(row: History) = if (row.completed) "已看完" else "看到 ${formatTime(row.positionMs)}"

/** Progress as a fraction, or null without a positive duration. */
internal fun historyProgress(row: History) = if (row.durationMs <= 0L) null else row.positionMs.toFloat() / row.durationMs.toFloat()

/**
 * A cloud history row. Opening it first saves its progress locally (SaveAndOpenHistory), so the
 * player resumes from the cloud position.
 */
@Composable
fun HistoryCard(row: History, store: LocalStore, openHistory: (History) -> Unit) {
    LibraryRow(
        cover = row.coverUrl,
        title = row.title,
        subtitle = historyStatus(row),
        progress = historyProgress(row),
        action = "续播",
        open = SaveAndOpenHistory(store, row, openHistory),
    )
}
