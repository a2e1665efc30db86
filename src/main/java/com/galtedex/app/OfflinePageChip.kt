/*
 * Draws one page chip for each index, labelled with the episode range it covers. The chip whose
 * index equals safePage is marked selected, and a click writes its index into the shared page
 * state.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

private class OfflinePageChip(
    private val episodes: List<Episode>,
    private val safePage: Int,
    private val page: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each page chip covers a range of 30 episodes, labelled 1-based
        val start = index * EPISODES_PER_PAGE
        // The end is clamped to the list size. With 65 episodes and 30 per page, index 2 gives
        // start 60 and end 65, so the label reads 61–65.
        val end = minOf(start + EPISODES_PER_PAGE, episodes.size)
        PrototypeChip("${start + 1}–$end", safePage == index, onClick = { page.intValue = index })
    }
}
