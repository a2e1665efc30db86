/*
 * Starts casting to the chosen DLNA device from the current local playback point. It passes
 * snapshots of the screen state to castConnect, along with a callback that clears the error
 * message and the buffering flag.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun playerScreenStartCast(
    device: DlnaDevice,
    player: ExoPlayer,
    playback: OpsPlayback,
    controller: CastController,
    telemetry: PlaybackTelemetry,
    api: YueApi,
    target: PlayTarget,
    owner: LifecycleOwner,
    mediaKey: String,
    store: LocalStore,
    title: String,
    activeCard: State<Boolean>,
    hasPlayed: MutableState<Boolean>,
    desiredQuality: MutableState<String>,
    error: MutableState<String?>,
    buffering: MutableState<Boolean>,
) {
    // ExoPlayer reports an unknown duration as a negative constant, so clamping sends 0 instead.
    val position = player.currentPosition.coerceAtLeast(0L)
    val duration = player.duration.coerceAtLeast(0L)
    castConnect(player, playback, controller, telemetry, api, target, owner, mediaKey, store, title, position, duration, device,
        activeCard.value, hasPlayed.value, desiredQuality.value) { error.value = null; buffering.value = false }
}
