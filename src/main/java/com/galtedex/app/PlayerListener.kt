/*
 * Handles ExoPlayer callbacks for one play target. It mirrors player state into Compose state
 * holders and the ops reporter, saves progress through persistPlayback, and picks a recovery after
 * errors. When playback ends it saves with ended = true. If the card is active and the autoNext
 * preference is on (default true), it waits in a coroutine to start the next playable episode. An
 * error outside casting either switches to a fallback source, or sets a message, a link renewal
 * reload, or a limited retry.
 */
package com.galtedex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayerListener(
    private val ops: OpsPlayback,
    private val player: ExoPlayer,
    private val target: PlayTarget,
    private val context: Context,
    private val buffering: MutableState<Boolean>,
    private val renewalTried: MutableState<Boolean>,
    private val castController: CastController,
    private val mediaKey: String,
    private val telemetry: PlaybackTelemetry,
    private val store: LocalStore,
    private val title: String,
    private val activeCard: State<Boolean>,
    private val hasPlayed: MutableState<Boolean>,
    private val playing: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val lifecycleOwner: LifecycleOwner,
    private val nextEpisode: (PlayTarget) -> Unit,
    private val latestTarget: State<PlayTarget>,
    private val api: YueApi,
    private val latestSources: State<List<VideoSource>>,
    private val latestSelectSource: State<(String) -> Unit>,
    private val error: MutableState<String?>,
    private val renewNext: MutableState<Boolean>,
    private val reload: MutableIntState,
    private val retryCount: MutableIntState,
) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        // ops hears about buffering only while playback is requested, but the UI buffering flag
        // follows the state alone.
        ops.buffering(playbackState == Player.STATE_BUFFERING && player.playWhenReady); buffering.value = playbackState == Player.STATE_BUFFERING
        // Reaching READY clears renewalTried, so a later 410 may trigger one more link renewal.
        if (playbackState == Player.STATE_READY) renewalTried.value = false
        if (playbackState == Player.STATE_ENDED) {
            ops.progress(player.currentPosition, player.duration)
            ops.stop()
            persistPlayback(player, castController, mediaKey, telemetry, store, target, title, activeCard.value, hasPlayed.value, ended = true); playing.value = false
            // Series and episode are copied to locals so the null checks below smart-cast.
            val currentSeries = target.series; val currentEpisode = target.episode
            if (activeCard.value && currentSeries != null && currentEpisode != null &&
                context.getSharedPreferences("playback", Context.MODE_PRIVATE).getBoolean("autoNext", true)
            ) {
                val next = nextPlayableEpisode(currentSeries, currentEpisode)
                // The wait runs on scope, so this callback returns at once.
                if (next != null) scope.launch {
                    playerScreenWaitResumed(
                        lifecycleOwner,
                        target,
                        nextEpisode,
                        currentSeries,
                        next,
                        activeCard,
                        latestTarget,
                    )
                }
            }
        }
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        if (!playWhenReady && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) ops.stop()
    }
    override fun onRenderedFirstFrame() {
        ops.frame(target.offline != null)
    }
    override fun onPlaybackParametersChanged(parameters: PlaybackParameters) = ops.speed(parameters.speed)
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        ops.progress(player.currentPosition, player.duration)
        // Reports playing while a cast device is attached and playing, even if the local player is
        // paused.
        ops.playing(isPlaying || castController.state.value.run { device != null && playing })
        playing.value = isPlaying
        if (isPlaying) {
            hasPlayed.value = true
            // An unknown duration, a negative value, and any negative position are clamped to 0
            // before telemetry starts.
            telemetry.start(player.currentPosition.coerceAtLeast(0), player.duration.coerceAtLeast(0))
        }
        else persistPlayback(player, castController, mediaKey, telemetry, store, target, title, activeCard.value, hasPlayed.value)
    }
    override fun onPlayerError(e: PlaybackException) {
        // Errors while casting are handled by the cast session.
        if (castController.state.value.device != null || castController.state.value.selectedName != null) return
        // Progress is saved before recovery reloads or changes the source.
        persistPlayback(player, castController, mediaKey, telemetry, store, target, title, activeCard.value, hasPlayed.value)
        api.accounts?.event("play_error", seriesId = target.series?.id, detail = e.errorCodeName)
        val status = httpStatus(e)
        // A source failure is reported only for network playback with one of these HTTP statuses
        // or a parsing error. The label joins the series' first source name with the status or
        // error code, e.g. "name · 404".
        if (!target.localPlayback && (status in setOf(403, 404, 410, 502, 503, 504) || e.errorCodeName.contains("PARSING"))) ops.event(
            "source_fail",
            label = listOf(latestSources.value.firstOrNull { it.seriesId == target.series?.id }?.name, status?.toString() ?: e.errorCodeName).filterNotNull().joinToString(" · ")
        )
        // A null fallback means there is nowhere to switch, which sends the error to the message
        // branches below.
        val fallback = fallbackSourceId(target.series?.id, latestSources.value, hasPlayed.value)
        // Switch to a fallback source unless the file is local/offline or the link has expired (410).
        if (target.local != null || target.offline != null || fallback == null || status == 410) when {
            target.offline != null -> error.value = "缓存文件不完整或无法解码，请在本地视频删除后重新缓存。"
            target.local != null -> error.value = "本地文件无法解码或已失效，请重新选择。"
            // Renewal is tried once until READY resets renewalTried. It sets renewNext and bumps
            // reload. A repeated 410 before READY ends in the generic message.
            status == 410 && !renewalTried.value -> {
                renewalTried.value = true
                renewNext.value = true
                reload.intValue++
            }

            status == 403 -> error.value =
                "当前视频源拒绝访问，请切换视频源。"

            // 503 and network I/O errors retry twice at most: counts 0 and 1 allow a retry, and
            // the third failure shows the message.
            status == 503 || e.errorCodeName.startsWith("ERROR_CODE_IO_NETWORK") -> if (retryCount.intValue < 2) {
                retryCount.intValue++
                scope.launch { playerScreenRetryReload(retryCount, reload) }
            } else error.value = "播放失败，请重试或返回。"

            else -> error.value = "播放失败，请重试或返回。"
        } else latestSelectSource.value(fallback)
    }
}

/** The first playable episode after [episode] in the series' list, or null at the end. */
internal fun nextPlayableEpisode(series: Series, episode: Episode): Episode? =
    series.episodes.dropWhile { it.id != episode.id }.drop(1).firstOrNull { it.playable }

/** The HTTP response code behind a playback error, when the error came from a bad response. */
internal fun httpStatus(error: PlaybackException): Int? =
    generateSequence(error.cause) { it.cause }.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.responseCode
