/*
 * Plays one PlayTarget (an offline cache entry, a local file or an online episode) in ExoPlayer
 * and can hand playback to a DLNA device through CastController. A load effect keyed on target,
 * attempt, quality and foreground state checks the cellular setting, picks a resume position, gets
 * or refreshes a playback session and prepares the player. A one-second loop syncs position,
 * reports telemetry and ops events, and saves progress every ten playing ticks. Lifecycle stop,
 * going to the background, back, episode or series switches and cast changes all save through
 * persistPlayback first. Per-target state holders are shared with PlayerListener and
 * PlayerReleaseDisposable, and incrementing attempt is how every retry or reload is requested.
 */
package com.galtedex.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * clickAt is passed to opsPlayback.request on each load, and seriesId defaults to the target's
 * series id.
 */
@Composable
fun PlayerScreen(
    api: YueApi, store: LocalStore, target: PlayTarget, back: () -> Unit, reselect: () -> Unit,
    nextEpisode: (PlayTarget) -> Unit, selectSource: (String) -> Unit = {}, retrySources: () -> Unit = {},
    list: List<VideoSource> = emptyList(), sourcesError: Throwable? = null, selectedSource: String? = null,
    manageSources: () -> Unit = {}, openSeries: (String) -> Unit = {}, seriesId: String? = target.series?.id,
    origin: String = "unknown", clickAt: Long? = null, originDetail: String? = null,
) {
    val foregroundMedia = LocalMediaForeground.current
    // Wrapped with rememberUpdatedState so the listener and effects created once per player read
    // the current value, not the one captured when they started.
    val activeCardState = rememberUpdatedState(foregroundMedia)
    val activeCard by activeCardState
    val latestTarget = rememberUpdatedState(target)
    val currentTarget by latestTarget
    val latestSources = rememberUpdatedState(list)
    val latestSelectSource = rememberUpdatedState(selectSource)
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // A new player is built whenever target changes. Offline targets read through a cache-backed
    // source factory keyed by the offline id. Release happens in PlayerReleaseDisposable below.
    val player = remember(target) {
        val builder = ExoPlayer.Builder(context)
        target.offline?.let { offline ->
            builder.setMediaSourceFactory(DefaultMediaSourceFactory(OfflineLibrary.get(context).cacheFactory(offline.id, false)))
        }
        builder.build().apply { setHandleAudioBecomingNoisy(true) }  // 拔耳机/蓝牙连接断开时自动暂停本地播放
    }
    // Reports go to api.accounts?.playback, so nothing is sent while accounts is null.
    val telemetry = remember(target) { PlaybackTelemetry { viewingId, sequence, watchMs, position, duration, completed, owner, startedAt ->
        api.accounts?.playback(viewingId, sequence, watchMs, position, duration, completed, owner, startedAt)
    } }
    // Series and episode ids fall back to the offline metadata when the target has no online
    // series or episode.
    val opsPlayback = remember(target) {
        OpsPlayback(SystemClock::elapsedRealtime) { type, view, position, error ->
            Ops.emit(type, view, target.series?.id ?: target.offline?.metadata?.seriesId,
                target.episode?.id ?: target.offline?.metadata?.episodeId,
                target.series?.categoryId, origin, originDetail, position, error)
        }
    }
    // Not keyed on target, so a cast connection survives switching episodes; it is closed only
    // when this screen leaves composition.
    val controller = remember { CastController(context) }
    val castState by controller.state.collectAsState()
    DisposableEffect(controller) { onDispose { controller.close() } }

    // resume is a one-shot position that the load effect consumes and clears; returnPaused
    // likewise restores a paused state once.
    var resume by remember(target) { mutableStateOf<Long?>(null) }
    var returnPaused by remember(target) { mutableStateOf(false) }
    val errorState = remember(target) { mutableStateOf<String?>(null) }
    var errorText by errorState
    val busyState = remember(target) { mutableStateOf(true) }
    var isBusy by busyState
    val playingState = remember(target) { mutableStateOf(false) }
    var isPlaying by playingState
    var time by remember(target) { mutableLongStateOf(0L) }
    var length by remember(target) { mutableLongStateOf(0L) }
    val attemptState = remember(target) { mutableIntStateOf(0) }
    var attempt by attemptState
    val trackedState = remember(target) { mutableStateOf(false) }
    var tracked by trackedState
    var playSession by remember(target) { mutableStateOf<PlaybackSession?>(null) }
    // Keyed on the series id instead of target, so a chosen line carries over to other episodes of
    // the same series while the other state resets.
    val qualityState = remember(target.series?.id) { mutableStateOf("auto") }
    var quality by qualityState
    // refreshNext asks the next load to renew the current session instead of requesting a new one;
    // refreshed allows that renewal only once per target.
    val refreshNextState = remember(target) { mutableStateOf(false) }
    var refreshNext by refreshNextState
    var refreshed by remember(target) { mutableStateOf(false) }
    // Counts transient load failures; the load gives up at two, and the progress loop resets it
    // after ten playing seconds.
    val retriesState = remember(target) { mutableIntStateOf(0) }
    var retries by retriesState
    // Guards the one link renewal after a 410; reaching READY clears it.
    val renewalTried = remember(target) { mutableStateOf(false) }

    // Identity used for history and for matching cast state, for example "online:s1:e2" for series
    // s1, episode e2; offline wins over local, local over online.
    val mediaKey = target.offline?.let { "cache:${it.id}" }
        ?: target.local?.let { "local:${it.uri}" }
        ?: "online:${target.series?.id}:${target.episode?.id}"
    // Online titles join series and episode titles with a middle dot, skipping whichever is null.
    val title = target.offline?.metadata?.displayTitle
        ?: target.local?.name
        ?: listOfNotNull(target.series?.title, target.episode?.title).joinToString(" \u00b7 ")

    // Keyed on the player, so each new player gets its own observer; ON_STOP saves progress before
    // pausing.
    DisposableEffect(lifecycleOwner, player) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                persistPlayback(player, controller, mediaKey, telemetry, store, target, title, activeCard, tracked)
                player.pause()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    DisposableEffect(player) {
        // Receives the state holders themselves rather than their values so it can write busy,
        // error, playing, tracked and attempt.
        val listener = PlayerListener(opsPlayback, player, target, context, busyState, renewalTried, controller, mediaKey, telemetry,
            store, title, activeCardState, trackedState, playingState, scope, lifecycleOwner, nextEpisode, latestTarget, api,
            latestSources, latestSelectSource, errorState, refreshNextState, attemptState, retriesState)
        player.addListener(listener)
        val release = PlayerReleaseDisposable(opsPlayback, player, listener, controller, mediaKey, telemetry, store, target, title, activeCardState, trackedState)
        onDispose {
            // Logged before release so the close event is emitted while the player still exists.
            opsPlayback.event("player_close")
            release.dispose()
        }
    }

    // 切到后台时记下位置与暂停态并停止播放,回到前台后由下面的加载流程恢复。
    LaunchedEffect(foregroundMedia, player) {
        // Only acts when the screen leaves the foreground with media loaded; returning to the
        // foreground is handled by the load effect, which also keys on foregroundMedia.
        if (!foregroundMedia && player.currentMediaItem != null) {
            persistPlayback(player, controller, mediaKey, telemetry, store, target, title, activeCard, tracked)
            // Captured before stop(); the load effect uses it once when foreground returns. While
            // this media casts, the device's position is the one to resume from.
            resume = controller.state.value.takeIf { it.device != null && it.mediaKey == mediaKey }?.position
                ?: maxOf(player.currentPosition, 0L)
            // Remembers a user pause so the reload does not start playing on its own.
            returnPaused = !player.playWhenReady
            player.pause()
            // stop() drops the loaded media but keeps the player, which the load effect prepares
            // again later.
            player.stop()
        }
    }

    // Runs again whenever a key changes, and a new run cancels the previous one; bumping attempt
    // is the reload trigger used throughout.
    LaunchedEffect(target, attempt, quality, foregroundMedia) {
        if (!foregroundMedia) return@LaunchedEffect
        errorText = null; isBusy = true
        try {
            // 移动网络播放防护:仅对非本地播放生效;设置里关闭后,走蜂窝时提示并停止。
            if (!target.localPlayback) {
                // Cellular playback is allowed by default. When it is turned off, only an active
                // network with a cellular transport stops the load; with no active network the
                // load goes ahead.
                val allowCellular = context.getSharedPreferences("playback", Context.MODE_PRIVATE).getBoolean("allowCellular", true)
                if (!allowCellular) {
                    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val capabilities = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                    if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) {
                        errorText = "设置已关闭移动网络播放。请连接 Wi-Fi 或修改设置。"
                        isBusy = false
                        return@LaunchedEffect
                    }
                }
            }
            opsPlayback.request(clickAt)
            // Completed history entries are skipped, so a finished episode starts from zero.
            val saved = store.histories().firstOrNull { it.mediaKey == mediaKey && !it.completed }?.positionMs ?: 0L
            // An explicit resume wins; otherwise the larger of saved history and the current
            // player position is used, e.g. saved 30000 ms and player at 45000 ms gives 45000 ms.
            val resumeAt = resume
                ?: maxOf(saved, if (player.currentMediaItem != null) maxOf(player.currentPosition, 0L) else 0L)
            resume = null
            // 已连接投屏设备时交给设备播放;本地文件不投。
            controller.state.value.device?.takeIf { !target.localPlayback }?.let { device ->
                if (castConnect(player, opsPlayback, controller, telemetry, api, target, lifecycleOwner, mediaKey, store, title,
                        resumeAt, target.episode?.durationMs ?: 0L, device, activeCard, tracked, quality) { errorText = null; isBusy = false } ||
                    controller.state.value.device != null) {
                    isBusy = false
                    return@LaunchedEffect
                }
            }
            // 打开一次描述符,确认本地文件仍可读。
            val uri = target.local?.uri?.also { uri ->
                context.contentResolver.openFileDescriptor(Uri.parse(uri), "r")?.use { } ?: throw FileNotFoundException()
            }
            // Online loads need both ids; requireNotNull throws IllegalArgumentException, which is
            // neither ApiFailure nor IOException, so it ends the load with an error.
            val session = if (target.localPlayback) null else {
                val seriesKey = requireNotNull(target.series?.id)
                val episodeKey = requireNotNull(target.episode?.id)
                // The previous session is reused only when refreshNext is set, and the flag is
                // cleared at once so only this load uses it.
                val previous = playSession?.takeIf { refreshNext }; refreshNext = false
                val fresh = if (previous != null) {
                    // 续期沿用原会话的观看 id 与所有者令牌;会话已过期则重新申请。
                    try {
                        api.refresh(previous.sessionId).copy(viewingId = previous.viewingId, ownerToken = previous.ownerToken)
                    } catch (failure: ApiFailure) {
                        // Only SESSION_EXPIRED falls back to requesting a new session; other
                        // failures reach the outer catch.
                        if (failure.code != "SESSION_EXPIRED") throw failure
                        api.playback(seriesKey, episodeKey, quality,
                            clientViewId = telemetry.clientViewId,
                            opsView = opsPlayback.viewId)
                    }
                } else {
                    // 指定线路不可用时退回自动线路。
                    try {
                        api.playback(seriesKey, episodeKey, quality,
                            clientViewId = telemetry.clientViewId,
                            opsView = opsPlayback.viewId)
                    } catch (failure: ApiFailure) {
                        // Only a rejected "line_" quality falls back. Since quality is a key of
                        // this effect, setting it to "auto" also restarts the effect.
                        if (failure.code != "INVALID_ARGUMENT" || !quality.startsWith("line_")) throw failure
                        quality = "auto"
                        api.playback(seriesKey, episodeKey,
                            clientViewId = telemetry.clientViewId,
                            opsView = opsPlayback.viewId)
                    }
                }
                // Later telemetry reports are tied to this session's viewing id and owner token.
                telemetry.bind(fresh.viewingId, fresh.ownerToken)
                playSession = fresh
                fresh
            }
            val source = uri ?: session?.manifestUrl
            // ExoPlayer knows HLS by its own MIME name only; the probe reports the standard one.
            val requestedMime = session?.let { api.mediaMimeType(it.manifestUrl).ifEmpty { null } }
                ?.let { if (it.substringBefore(';').trim().equals("application/vnd.apple.mpegurl", true)) MimeTypes.APPLICATION_M3U8 else it }
            // Offline targets use their stored request; otherwise the local uri or the session
            // manifest must be present.
            val request = target.offline?.request?.toMediaItem() ?: MediaItem.Builder().setUri(requireNotNull(source))
                .apply { requestedMime?.let { setMimeType(it) } }.build()
            // A resume of 0 or less starts from the beginning without seeking.
            player.setMediaItem(request); if (resumeAt > 0) player.seekTo(resumeAt)
            player.playWhenReady = !returnPaused; returnPaused = false; player.prepare()
            // Speed comes from the same preferences file, defaulting to 1.
            player.setPlaybackSpeed(context.getSharedPreferences("playback", Context.MODE_PRIVATE).getFloat("speed", 1f))
        } catch (error: CancellationException) {
            // Rethrown so a cancelled or restarted effect is not treated as a load failure.
            throw error
        } catch (error: Exception) {
            // 播放票据过期:续期一次后重新解析。
            if (!target.localPlayback && error is ApiFailure && error.code == "PLAYBACK_TOKEN_EXPIRED" && !refreshed) { refreshed = true; refreshNext = true; attempt++; return@LaunchedEffect }
            // Retries only online loads failing with IOException or ApiFailure SERVER_UNAVAILABLE
            // or MEDIA_UNAVAILABLE while retries is below two; everything else shows an error
            // chosen by target kind.
            if (target.localPlayback ||
                (error !is ApiFailure || error.code !in setOf("SERVER_UNAVAILABLE", "MEDIA_UNAVAILABLE")) && error !is IOException || retries >= 2) {
                errorText = if (target.offline != null) "缓存读取失败，请返回本地视频检查或重新缓存。" else if (target.local != null) "本地文件已失效或无法读取，请重新选择。" else messageFor(error); isBusy = false; return@LaunchedEffect
            }
            // Backoff grows linearly: the first retry waits 1 s and the second 2 s, and a third
            // failure gives up.
            retries++; delay(retries * 1000L); attempt++
        }
    }

    // 每秒同步进度并上报;播放(含投屏)中每 10 秒保存一次进度。
    LaunchedEffect(player) {
        // Runs for the player's lifetime and is cancelled when the player changes.
        var last = SystemClock.elapsedRealtime()
        var ticks = 0
        while (true) {
            delay(1_000)
            time = maxOf(player.currentPosition, 0L); length = maxOf(player.duration, 0L)
            val now = SystemClock.elapsedRealtime()
            val cast = controller.state.value
            // Counts as casting only while the device is playing this media and is reachable.
            val casting = cast.playing && !cast.unreachable && cast.mediaKey == mediaKey
            if (casting) opsPlayback.castPlaying()
            opsPlayback.playing(isPlaying || casting)
            opsPlayback.progress(
                if (casting) cast.position else time,
                if (casting) cast.duration else length,
            )
            // Passes the real elapsed time since the last tick, since delay can run longer than
            // one second.
            telemetry.tick(now - last, isPlaying || casting)
            if (isPlaying || casting) {
                // Ten consecutive playing ticks, about ten seconds, trigger a save; any pause
                // resets the count. Resetting retries gives a later failure two fresh retries.
                if (++ticks >= 10) {
                    persistPlayback(player, controller, mediaKey, telemetry, store, target, title, activeCard, tracked)
                    retries = 0; ticks = 0
                }
            } else ticks = 0
            last = now
        }
    }

    // While a device is connected the UI shows the device's state and hides local load errors.
    val shownBusy = if (castState.device != null) castState.busy else isBusy
    val shownPlaying = if (castState.device != null) castState.playing else isPlaying
    val shownTime = if (castState.device != null) castState.position else time
    val shownLength = if (castState.device != null) castState.duration else length
    val shownError = if (castState.device == null) errorText else null

    PlayerPresentation(
        api, store, target, player, title, shownBusy, shownPlaying, shownTime, shownLength, shownError, quality,
        controller, castState,
        { device ->
            scope.launch {
                // Receives state holders so casting can update quality, error, busy and tracked
                // state from this coroutine.
                playerScreenStartCast(device, player, opsPlayback, controller, telemetry, api, target, lifecycleOwner, mediaKey, store, title,
                    activeCardState, trackedState, qualityState, errorState, busyState)
            }
        },
        { stopRemote ->
            scope.launch {
                val cast = controller.state.value
                // Only when the device was playing this media is its position and pause state
                // carried back for the local reload.
                if (cast.mediaKey == mediaKey) {
                    persistPlayback(player, controller, mediaKey, telemetry, store, target, title, activeCard, tracked)
                    resume = cast.position
                    returnPaused = !cast.playing
                }
                // stopRemote stops the TV, which disconnect skips when forced; without a result the
                // session is kept and nothing reloads locally.
                controller.disconnect(force = !stopRemote) ?: return@launch
                attempt++
            }
        },
        {
            scope.launch {
                // Saves before navigating away.
                persistPlayback(player, controller, mediaKey, telemetry, store, target, title, activeCard, tracked)
                back()
            }
        },
        {
            // Local files are chosen again rather than reloaded. After the end, telemetry and ops
            // restart and playback resumes from 0.
            if (target.local != null) reselect() else {
                if (player.playbackState == Player.STATE_ENDED) {
                    telemetry.restart(); opsPlayback.restart(); resume = 0L; tracked = false
                }
                retries = 0; attempt++
            }
        },
        { episode ->
            persistPlayback(player, controller, mediaKey, telemetry, store, target, title, activeCard, tracked)
            // Progress is saved above before the selection event is sent and the next target is
            // opened.
            api.accounts?.event("episode_select", seriesId = target.series?.id, episodeId = episode.id)
            nextEpisode(PlayTarget(series = target.series, episode = episode))
        },
        selectSource, retrySources, list, sourcesError, selectedSource, manageSources,
        { id ->
            persistPlayback(player, controller, mediaKey, telemetry, store, target, title, activeCard, tracked)
            // Saves progress before leaving for the series.
            openSeries(id)
        },
        seriesId,
        { quality = it },
    )
}

/**
 * Saves progress to telemetry and LocalStore. It skips an idle player on an inactive card, a
 * device casting other media, and, with no device, a player with no media item or one that never
 * played, sits at position 0 or earlier and has not ended.
 */
internal fun persistPlayback(
    player: ExoPlayer,
    controller: CastController,
    mediaKey: String,
    telemetry: PlaybackTelemetry,
    store: LocalStore,
    target: PlayTarget,
    title: String,
    activeCard: Boolean,
    hasPlayed: Boolean,
    ended: Boolean = false,
) {
    if (!activeCard && player.playbackState == Player.STATE_IDLE) return
    val cast = controller.state.value
    val castForeignMedia = cast.device != null && cast.mediaKey != mediaKey
    if (castForeignMedia || cast.device == null && (player.currentMediaItem == null || !hasPlayed && player.currentPosition <= 0L && !ended)) return
    // While a device is connected, position and duration come from the device instead of the local
    // player.
    val duration = if (cast.device != null) cast.duration else maxOf(player.duration, 0L)
    val position = if (cast.device != null) cast.position else maxOf(player.currentPosition, 0L)
    val completed = shouldMarkCompleted(position, duration, ended)
    telemetry.report(position, duration, completed)
    store.saveProgress(
        mediaKey,
        target.series?.id ?: target.offline?.metadata?.seriesId,
        target.episode?.id ?: target.offline?.metadata?.episodeId,
        target.local?.uri,
        title,
        position,
        duration,
        completed,
        target.series?.coverUrl ?: target.offline?.metadata?.coverUrl.orEmpty(),
    )
}

/**
 * Hands playback to a DLNA device: saves progress, pauses, and asks the controller to connect,
 * building the cast media lazily. On success the local player stops and onCasting runs. On failure
 * local play resumes only if no device is connected, the player was set to play and the lifecycle
 * is RESUMED. Returns whether casting started.
 */
internal suspend fun castConnect(
    player: ExoPlayer,
    opsPlayback: OpsPlayback,
    controller: CastController,
    telemetry: PlaybackTelemetry,
    api: YueApi,
    target: PlayTarget,
    lifecycleOwner: LifecycleOwner,
    mediaKey: String,
    store: LocalStore,
    title: String,
    resume: Long,
    duration: Long,
    device: DlnaDevice,
    activeCard: Boolean,
    hasPlayed: Boolean,
    quality: String,
    onCasting: () -> Unit,
): Boolean {
    // Read before pause() changes it, so a failed cast can restore playback.
    val resumePlaying = player.playWhenReady
    persistPlayback(player, controller, mediaKey, telemetry, store, target, title, activeCard, hasPlayed)
    player.pause()
    // Set inside the media lambda, so it stays null if that lambda never runs and telemetry is
    // then bound with nulls.
    var mintedSession: PlaybackSession? = null
    opsPlayback.castRequest()
    val casting = controller.connect(device, resume, duration, {
        opsPlayback.event("cast_connect")
    }) {
        val seriesKey = requireNotNull(target.series?.id)
        val episodeKey = requireNotNull(target.episode?.id)
        // This request passes true as the fourth argument, which the load path's request leaves
        // out.
        val session = api.playback(seriesKey, episodeKey, quality, true,
            telemetry.clientViewId, opsPlayback.viewId).also { mintedSession = it }
        val mime = api.mediaMimeType(session.manifestUrl).ifEmpty { null }
        // Without a probed type the device gets the standard HLS MIME name, not ExoPlayer's
        // constant.
        CastMedia(session.manifestUrl, mime ?: "application/vnd.apple.mpegurl", title, session.expiresAt, mediaKey)
    }
    if (casting) {
        telemetry.bind(mintedSession?.viewingId, mintedSession?.ownerToken)
        telemetry.start(resume, duration)
        api.accounts?.event("cast_connect", seriesId = target.series?.id, episodeId = target.episode?.id)
        player.stop()
        onCasting()
    } else if (controller.state.value.device == null && resumePlaying && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) player.play()
    return casting
}
