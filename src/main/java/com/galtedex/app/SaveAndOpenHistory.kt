/*
 * A no-argument callback that writes one history row's fields back to LocalStore as saved
 * progress, then hands the row to openHistory.
 */
package com.galtedex.app

internal class SaveAndOpenHistory(private val store: LocalStore, private val row: History, private val openHistory: (History) -> Unit,) : () -> Unit {

override fun invoke() {
                            // The fourth argument is always null here, and every other value comes
                            // straight from the row.
                            store.saveProgress(
                                row.mediaKey,
                                row.seriesId,
                                row.episodeId,
                                null,
                                row.title,
                                row.positionMs,
                                row.durationMs,
                                row.completed,
                                row.coverUrl,
                            )
                            // This runs after the save returns, so the store already holds the
                            // row's progress when the row is opened.
                            openHistory(row)
                        }
}
