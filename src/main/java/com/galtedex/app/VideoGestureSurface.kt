/*
 * Connects a gesture view's callbacks to an ExoPlayer, the window brightness and the music stream
 * volume, and draws a small overlay for the gesture in progress. After each successful
 * composition, a SideEffect reassigns the view's lambdas so that they capture the current enabled
 * flag and callbacks. The view then drives begin, change and finish sequences for the hold boost,
 * for level drags and for seeks. Those lambdas write Compose state, and the Box reads that state
 * to choose what to show. Disposable effects cancel gestures when playback stops, the lifecycle
 * pauses or the composable leaves, and they restore the original window brightness.
 */
package com.galtedex.app

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.roundToInt

@Composable
internal fun VideoGestureSurface(
    player: ExoPlayer,
    gestureView: PlayerGestureView,
    enabled: Boolean,
    resetKey: Any,
    onTap: () -> Unit,
    onDoubleTap: () -> Unit,
    onGesture: () -> Unit,
    audit: (String, String) -> Unit
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on context, so the AudioManager is fetched again only when the context changes.
    val audio = remember(context) { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // Recorded once per activity, with -1 stored when there is no activity or window; the dispose
    // effect below writes this value back.
    val originalBrightness = remember(activity) { activity?.window?.attributes?.screenBrightness ?: -1f }
    // Rebuilt only for a new player, and it reaches the playback speed only through these two
    // lambdas.
    val holdSpeed = remember(player) { HoldPlaybackSpeed({ player.playbackParameters.speed }, { player.setPlaybackSpeed(it) }) }
    var holding by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    var level by remember { mutableFloatStateOf(0f) }
    // Value captured when a level drag begins; each move computes the new level from this base and
    // the total distance, so changes never accumulate step by step.
    var levelBase by remember { mutableFloatStateOf(0f) }
    var brightness by remember { mutableStateOf(true) }
    var dragging by remember { mutableStateOf(false) }
    // Starts at 1, so volume / maxVolume cannot divide by zero.
    var maxVolume by remember { mutableIntStateOf(1) }
    var volume by remember { mutableIntStateOf(0) }
    // Incremented at each level finish and used as an effect key, so each finish starts its own
    // hide timer.
    var levelGeneration by remember { mutableIntStateOf(0) }
    var seeking by remember { mutableStateOf(false) }
    var seekOrigin by remember { mutableLongStateOf(0L) }
    var seekDuration by remember { mutableLongStateOf(0L) }
    var seekTarget by remember { mutableLongStateOf(0L) }
    // Lets the callbacks reach the latest audit function passed in.
    val currentAudit by rememberUpdatedState(audit)

    DisposableEffect(player, lifecycle) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // A pause or stop of playback cancels the gesture in progress.
                if (!isPlaying) gestureView.cancelGesture()
            }
        }
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) gestureView.cancelGesture() }
        player.addListener(listener)
        lifecycle.addObserver(observer)
        // Runs when the player or lifecycle changes or the composable leaves; the gesture and any
        // boost end before the listeners are detached.
        onDispose {
            gestureView.cancelGesture()
            holdSpeed.end()
            player.removeListener(listener)
            lifecycle.removeObserver(observer)
        }
    }
    DisposableEffect(activity) {
        onDispose {
            activity?.window?.apply {
                // Writes back the brightness recorded at first composition, where -1 returns
                // control to the system default.
                attributes = attributes.apply { screenBrightness = originalBrightness }
            }
        }
    }
    LaunchedEffect(resetKey) {
        // A new resetKey cancels whatever gesture the view is tracking.
        gestureView.cancelGesture()
    }
    // Hide the level notice shortly after the level gesture ends.
    LaunchedEffect(levelGeneration, dragging) {
        // If a new drag sets dragging to true within 700 ms, the key changes and this coroutine is
        // cancelled, so the notice stays visible.
        if (!dragging) {
            delay(700)
            notice = null
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Reassigning here, rather than once, keeps every callback in step with the latest enabled
        // value and lambdas.
        SideEffect {
            gestureView.tap = onTap
            gestureView.doubleTap = onDoubleTap
            gestureView.beginBoost = beginBoost@{
                // Returns false without touching the speed when disabled or not playing, and true
                // once the boost has begun.
                if (!enabled || !player.isPlaying) return@beginBoost false
                holdSpeed.begin()
                holding = true
                notice = null
                onGesture()
                currentAudit("play_speed", "hold:2.0")
                true
            }
            gestureView.endBoost = endBoost@{
                // Guarded by active, so ending a boost that never began does nothing and logs
                // nothing.
                if (holdSpeed.active) {
                    holdSpeed.end()
                    holding = false
                    currentAudit("play_speed", "restore:${player.playbackParameters.speed}")
                }
            }
            gestureView.beginLevel = beginLevel@{ side ->
                brightness = side
                // In these callbacks, side true selects brightness and side false selects volume.
                dragging = true
                onGesture()
                if (!side) {
                    // coerceAtLeast(1) keeps the later division valid if the stream reports a
                    // maximum of 0.
                    maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                    volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                }
                // Fall back to the system brightness when the window uses the default (-1).
                levelBase = if (side) activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f }
                    ?: (Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f) else volume.toFloat() / maxVolume
                // For example, with a default window brightness and a system setting of 128, the
                // base is 128 / 255 ≈ 0.50.
                level = levelBase
            }
            gestureView.changeLevel = changeLevel@{ side, distance ->
                if (side) {
                    // Brightness passes an extra 0.02f to adjustedLevel, which the volume branch
                    // does not.
                    level = adjustedLevel(levelBase, distance, 0.02f)
                    // Window attributes are reassigned only when the level differs, which avoids a
                    // window update for every move that changes nothing.
                    activity?.window?.let { window ->
                        if (window.attributes.screenBrightness != level) window.attributes = window.attributes.apply { screenBrightness = level }
                    }
                    notice = "亮度 ${(level * 100).roundToInt()}%"
                } else {
                    // For example, with maxVolume 15 and adjustedLevel returning 0.6, the target
                    // is 9.
                    val target = (adjustedLevel(levelBase, distance) * maxVolume).roundToInt()
                    if (!audio.isVolumeFixed && volume != target) {
                        try {
                            // A SecurityException is swallowed, and the volume is read back either
                            // way.
                            audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
                        } catch (_: SecurityException) {
                        }
                        // Reading back the volume, instead of trusting the target, keeps level
                        // equal to what the system actually applied.
                        volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
                    }
                    level = volume.toFloat() / maxVolume
                    // When the volume is fixed, level shows the unchanged volume and the notice
                    // points to the device keys.
                    notice = if (audio.isVolumeFixed) "请使用设备音量键" else "音量 ${(level * 100).roundToInt()}%"
                }
            }
            gestureView.finishLevel = finishLevel@{
                dragging = false
                // The audit runs only if the level moved, and it logs a whole percent, so 0.427
                // logs 43.
                levelGeneration++
                if (level != levelBase) currentAudit("setting_change", "player_${if (brightness) "brightness" else "volume"}:${(level * 100).roundToInt()}")
            }
            gestureView.beginSeek = beginSeek@{
                // Refuses unless the item is seekable, has a positive duration and allows seeking
                // within the current item.
                if (!enabled || !player.isCurrentMediaItemSeekable || player.duration <= 0L || !player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) return@beginSeek false
                // The origin is clamped to 0 and the duration is fixed for the whole drag.
                seekOrigin = player.currentPosition.coerceAtLeast(0L); seekDuration = player.duration; seekTarget = seekOrigin
                seeking = true; notice = null; onGesture(); true
            }
            // Every move recomputes the target from the fixed origin and total distance, so the
            // target cannot drift.
            gestureView.changeSeek = changeSeek@{ distance -> seekTarget = gestureSeekPosition(seekOrigin, seekDuration, distance) }
            gestureView.finishSeek = finishSeek@{ confirmed ->
                if (confirmed && enabled && player.isCurrentMediaItemSeekable) {
                    player.seekTo(seekTarget); currentAudit("play_seek", "gesture:$seekTarget")
                }
                seeking = false
            }
            // Also refreshed after every composition.
            gestureView.gesturesEnabled = enabled
        }
        // The overlay stays shown while holding, while seeking, or until the notice timer clears
        // it.
        if (holding || notice != null || seeking) {
            Column(Modifier.align(if (holding) Alignment.TopCenter else Alignment.Center)
                .padding(top = if (holding) 54.dp else 0.dp)
                .background(Color(0xD91A1A1A), RoundedCornerShape(14.dp))
                .padding(horizontal = 20.dp, vertical = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top) {
                // Seek example: origin 60000, target 90000 and duration 600000 show forward 5%,
                // followed by the target and duration times.
                Text(if (seeking) "${if (seekTarget >= seekOrigin) "快进" else "后退"} ${(abs(seekTarget - seekOrigin) * 100.0 / seekDuration.coerceAtLeast(1)).roundToInt()}%\n${formatTime(seekTarget)} / ${formatTime(seekDuration)}" else if (holding) "▶▶  2 倍速播放中" else notice.orEmpty(),
                    color = Color.White,
                    fontSize = 14.sp)
                // The boost overlay shows text only, while level and seek overlays add a progress
                // bar.
                if (!holding) {
                    Spacer(Modifier.height(10.dp))
                    // While seeking, the bar shows the target as a fraction of the duration;
                    // otherwise it shows the brightness or volume level.
                    LinearProgressIndicator({ if (seeking) seekTarget.toFloat() / seekDuration.coerceAtLeast(1) else level },
                        Modifier.width(112.dp).height(3.dp),
                        color = Color.White,
                        trackColor = Color(0x55777777))
                }
            }
        }
    }
}
