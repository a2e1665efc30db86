package com.galtedex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class EpisodePickerItem(
    private val series: Series,
    private val target: PlayTarget,
    private val cast: CastState,
    private val selectEpisode: (Episode) -> Unit,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
override fun invoke(
    itemScope: LazyItemScope,
) {
        val selectedEpisodeId = target.episode?.id
        // The busy check runs at tap time, so episode taps are ignored while a cast operation is
        // in progress.
        val onEpisode = remember(
            cast,
            selectEpisode,
        ) { { episode: Episode -> if (!cast.busy) selectEpisode(episode) } }
        EpisodePicker(series.episodes, selectedEpisodeId, onEpisode)
}
}
