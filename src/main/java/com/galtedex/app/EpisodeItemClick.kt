/*
 * Handles a tap on an episode item by selecting the episode, then calling setSheet with null and
 * touch on the shared controls and interaction state.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class EpisodeItemClick(
    private val cast: CastState,
    private val selectEpisode: (Episode) -> Unit,
    private val episode: Episode,
    private val sheet: MutableState<String?>,
    private val controls: MutableState<Boolean>,
    private val interaction: MutableIntState,
) {
    operator fun invoke() {
        // While cast.busy is true the selection is skipped, but the two calls below still run.
        if (!cast.busy) selectEpisode(episode)
        setSheet(sheet, null)
        touch(controls, interaction)
    }
}
