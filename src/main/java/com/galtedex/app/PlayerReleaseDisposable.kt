/*
 * Tears down playback when its Compose effect is disposed. It saves current progress through
 * persistPlayback, finishes the ops report, then detaches the listener and releases the player.
 */
package com.galtedex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

class PlayerReleaseDisposable(
    private val ops: OpsPlayback,
    private val player: ExoPlayer,
    private val listener: PlayerListener,
    private val castController: CastController,
    private val mediaKey: String,
    private val telemetry: PlaybackTelemetry,
    private val store: LocalStore,
    private val target: PlayTarget,
    private val title: String,
    private val activeCard: State<Boolean>,
    private val hasPlayed: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Saving comes first because it reads the player, which must not be used after release().
        persistPlayback(
            player,
            castController,
            mediaKey,
            telemetry,
            store,
            target,
            title,
            activeCard.value,
            hasPlayed.value,
        )
        ops.finish()
        player.removeListener(listener)
        player.release()
    }
}
