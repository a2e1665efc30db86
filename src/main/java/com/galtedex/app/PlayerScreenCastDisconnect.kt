/*
 * Handles a cast disconnect by saving playback, logging a cast_disconnect event and then asking
 * the controller to disconnect. When that returns a position, it sets where playback should
 * resume, whether it should start paused, and bumps the reload counter.
 */
package com.galtedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

internal suspend fun playerScreenCastDisconnect(
    api: YueApi,
    target: PlayTarget,
    controller: CastController,
    mediaKey: String,
    force: Boolean,
    player: ExoPlayer,
    telemetry: PlaybackTelemetry,
    store: LocalStore,
    title: String,
    activeCard: State<Boolean>,
    hasPlayed: MutableState<Boolean>,
    returnPosition: MutableState<Long?>,
    returnPaused: MutableState<Boolean>,
    reload: MutableIntState,
) {
    persistPlayback(player, controller, mediaKey, telemetry, store, target, title, activeCard.value, hasPlayed.value)
    api.accounts?.event("cast_disconnect", seriesId = target.series?.id)
    // This is read before disconnect is called, so it reflects the session as it was when the user
    // disconnected.
    val ownsSession = controller.state.value.mediaKey == mediaKey
    controller.disconnect(force)?.let { position ->
        // Only the media that was being cast resumes from the cast position; otherwise use saved history.
        val restorePosition = if (ownsSession) position else {
            // If no unfinished history entry matches this key, this falls back to 0L, so playback
            // starts from the beginning.
            store.histories()
                .firstOrNull { it.mediaKey == mediaKey && !it.completed }
                ?.positionMs
                ?: 0L
        }
        returnPosition.value = restorePosition
        // A forced disconnect resumes paused, and a normal one resumes playing.
        returnPaused.value = force
        // Incrementing instead of setting a fixed value makes each disconnect a new change that
        // observers can see.
        reload.intValue = reload.intValue + 1
    }
}
