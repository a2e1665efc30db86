/*
 * Two lazy-list item renderers. The first shows the series' episodes and highlights the current
 * target's episode. The second draws one page chip for a range of episodes and stores its page
 * index when tapped.
 */
package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

internal class EpisodePickerItem(
    private val series: Series,
    private val target: PlayTarget,
    private val cast: CastState,
    private val selectEpisode: (Episode) -> Unit,
) {
    @Composable
operator fun invoke(
    itemScope: LazyItemScope,
) {
        val selectedEpisodeId = target.episode?.id
        val onEpisode = remember(
            cast,
            selectEpisode,
        ) { { episode: Episode -> if (!cast.busy) selectEpisode(episode) } }
        EpisodePicker(series.episodes, selectedEpisodeId.orEmpty(), onEpisode)
}
}

/** A 30-episode page chip. */
internal class EpisodePickerPageItem(
    private val episodes: List<Episode>,
    private val safePage: Int,
    private val page: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The range is 1-based and the end is clamped to the list size. For example, with 30 per
        // page and 45 episodes, i = 1 gives start 31 and end min(60, 45) = 45, so the label reads
        // "31–45".
        val start = i * EPISODES_PER_PAGE + 1
        val end = minOf((i + 1) * EPISODES_PER_PAGE, episodes.size)
        PrototypeChip(
            label = "$start–$end",
            selected = i == safePage,
            onClick = remember(page, i) { { page.intValue = i } },
        )
    }
}
