package com.galtedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/** Creates an action that toggles playback. */
fun togglePlaybackFromSpeed(
    player: ExoPlayer,
    cast: CastState,
    playing: Boolean,
    api: YueApi,
    series: Series,
    castController: CastController,
    target: PlayTarget,
    retry: () -> Unit,
    controls: MutableState<Boolean>,
    interaction: MutableIntState,
): () -> Unit =
    { togglePlayback(player, cast, playing, api, series, castController, target, retry, controls, interaction) }
