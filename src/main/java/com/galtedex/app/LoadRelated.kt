/*
 * Fills the related list with up to eight other series from the home feed; with no series or a
 * failed request it stays unchanged.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun loadRelated(series: Series?, api: YueApi, related: MutableState<List<Series>>) {
    if (series == null) return
    try {
        val home = api.home()
        val candidates = (home.featured + home.recommendations)
            .distinctBy { it.id }
            .filter { it.id != series.id && it.id != "ser_121b40523c845bf6f9844c0b" }
        related.value = candidates.take(8)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops.
        throw error
    } catch (error: Exception) {
        // Failures while loading related series are ignored.
    }
}
