/*
 * Saves playback progress, then leaves the player screen: at once when no cast device is
 * connected, otherwise only when disconnecting the cast controller returns a non-null result.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

private suspend fun playerScreenCastBack(
    controller: CastController,
    back: () -> Unit,
    player: ExoPlayer,
    mediaKey: String,
    telemetry: PlaybackTelemetry,
    store: LocalStore,
    target: PlayTarget,
    title: String,
    activeCard: State<Boolean>,
    hasPlayed: MutableState<Boolean>,
) {
    persistPlayback(player, controller, mediaKey, telemetry, store, target, title, activeCard.value, hasPlayed.value)
    if (controller.state.value.device == null) {
        back()
        return
    }
    // A null result from disconnect keeps the user on this screen.
    if (controller.disconnect() != null) {
        back()
    }
}
