/*
 * Polls scrolling comments for the minute being played and its neighbours, and draws the player
 * controls that switch them on and tune how they look. rememberDanmaku keeps one DanmakuState per
 * series and episode, relaunches its polling effect when the minute bucket or the enabled or
 * active flag changes, and refetches every page of the nearby minutes every 20 seconds.
 * DanmakuSettingsPanel edits a DanmakuSettings value through four vertical DanmakuBar sliders.
 * Each slider maps its setting to a 0..1 fraction and back, and hands changes to the caller
 * through update instead of storing them.
 */
package com.galtedex.app

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

// coral - player accent
val PlayerAccent = Coral

@Composable
fun rememberDanmaku(
    api: YueApi,
    seriesId: String?,
    episodeId: String?,
    positionMs: Long,
    active: Boolean,
): DanmakuState {
    val context = LocalContext.current
    // A new DanmakuState, with its comments, loaded flag and error, is created only when the
    // series or episode changes.
    val state = remember(seriesId, episodeId) { DanmakuState(context) }
    // Clamps the position to one day and converts it to a minute, e.g. 125_000 ms gives bucket 2,
    // a negative position gives 0 and the upper bound gives 1439.
    val bucket = positionMs.coerceIn(0, 86_399_999L) / 60_000L
    // Changing any key cancels the running loop and starts a new one, so crossing into a new
    // minute triggers a fetch at once instead of waiting for the 20 second delay.
    LaunchedEffect(seriesId, episodeId, bucket, state.settings.enabled, active) {
        // When disabled, inactive or missing an id, nothing is fetched and the comments already
        // held are left as they are.
        if (!state.settings.enabled || !active || seriesId == null || episodeId == null) return@LaunchedEffect
        // Up to three minutes around the bucket: 10 gives 9, 10 and 11, 0 gives 0 and 1, and 1439
        // gives 1438 and 1439.
        val minutes = ((bucket - 1L).coerceAtLeast(0L)..(bucket + 1L).coerceAtMost(1439L)).toList()
        // Drops comments outside the new window before any network call, so the list covers at
        // most these minutes even if the first fetch fails.
        state.comments = state.comments.filter { it.positionMs / 60_000L in minutes }
        // Only ends through cancellation, which happens when a key changes or the composable
        // leaves.
        while (true) {
            try {
                for (minute in minutes) {
                    // Each minute's pages are gathered before the list is replaced. A failure
                    // partway keeps that minute's old comments, although minutes finished earlier
                    // in the round are already replaced.
                    val comments = mutableListOf<DanmakuComment>()
                    var cursor: String? = null
                    do {
                        val page = api.danmaku(seriesId, episodeId, minute, cursor)
                        comments += page.items
                        // Paging stops at the first page whose nextCursor is null.
                        cursor = page.nextCursor
                    } while (cursor != null)
                    // Replace this minute's comments, keeping the first of each id
                    state.comments = (state.comments.filter { it.positionMs / 60_000L != minute } + comments)
                        .distinctBy { it.id }
                }
                // Loaded is set and the error cleared only after every minute in the window
                // succeeds.
                state.loaded = true
                state.error = null
            } catch (exception: CancellationException) {
                // Rethrown so cancellation from a key change stops the loop instead of being
                // caught below as an ordinary failure.
                throw exception
            } catch (_: Exception) {
                // The loaded flag keeps its earlier value, and the loop retries after the same
                // delay.
                state.error = "弹幕加载失败，稍后自动重试"
            }
            delay(20_000)
        }
    }
    return state
}

/**
 * The 44 dp tap target announces the action it will take and the current state. The icon and the
 * corner dot use the accent colour when on and white or gray when off.
 */
@Composable
fun DanmakuToggle(enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(44.dp)
            .semantics {
                contentDescription = if (enabled) "关闭弹幕" else "开启弹幕"
                stateDescription = if (enabled) "已开启" else "已关闭"
            }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        AppIcon("comment", Modifier.size(25.dp), if (enabled) PlayerAccent else Color.White)
        Box(
            Modifier.align(Alignment.BottomEnd).padding(end = 5.dp, bottom = 7.dp)
                .size(9.dp).background(if (enabled) PlayerAccent else Color.Gray, RoundedCornerShape(9.dp)),
        )
    }
}

@Composable
fun DanmakuSettingsPanel(
    settings: DanmakuSettings,
    update: (DanmakuSettings) -> Unit,
    close: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // In landscape only the vertical padding shrinks.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    Column(
        modifier = modifier.background(pageGray)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = if (landscape) 12.dp else 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("弹幕工具箱", color = darkText, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Reset builds a fresh DanmakuSettings with enabled forced to true, so every other
            // field takes that constructor's defaults.
            TextButton(onClick = { update(DanmakuSettings(enabled = true)) }) { Text("重置", color = darkText) }
            ActionIcon("close", "关闭弹幕设置", darkText, close)
        }
        Text("弹幕展示", color = Color.Gray, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Rows span 1..8. Fraction 0.5 gives 1 + 3.5 = 4.5, which rounds to 5. The step count
            // of 7 makes the bar report eight discrete positions to accessibility.
            DanmakuBar("行数", "${settings.rows}行", (settings.rows - 1) / 7f, Modifier.weight(1f), 7) {
                update(settings.copy(rows = (1 + it * 7).roundToInt()))
            }
            // Opacity spans 0.10..1.0, e.g. 0.55 maps to fraction 0.45 / 0.9 = 0.5.
            DanmakuBar("不透明度", "${(settings.opacity * 100).roundToInt()}%", (settings.opacity - 0.10f) / 0.9f, Modifier.weight(1f), 0) {
                update(settings.copy(opacity = 0.10f + it * 0.9f))
            }
            // Speed spans 0.5..2.0. Fraction 0.5 gives 1.25, which is above 1.15 and shows the
            // faster label.
            DanmakuBar(
                "速度",
                if (settings.speed < 0.85f) "较慢" else if (settings.speed > 1.15f) "较快" else "适中",
                (settings.speed - 0.5f) / 1.5f,
                Modifier.weight(1f),
                0,
            ) { update(settings.copy(speed = 0.5f + it * 1.5f)) }
            // Font scale spans 0.7..1.6. Fraction 0.5 gives 1.15, which is not above 1.15 and so
            // shows the medium label.
            DanmakuBar(
                "字号",
                if (settings.fontScale < 0.9f) "较小" else if (settings.fontScale > 1.15f) "较大" else "适中",
                (settings.fontScale - 0.7f) / 0.9f,
                Modifier.weight(1f),
                0,
            ) { update(settings.copy(fontScale = 0.7f + it * 0.9f)) }
        }
    }
}

/**
 * Vertical slider whose fill rises from the bottom. It is driven by tap, drag and the
 * accessibility set-progress action, all clamped to 0..1.
 */
@Composable
private fun DanmakuBar(label: String, valueText: String, fraction: Float, modifier: Modifier, steps: Int, onChange: (Float) -> Unit) {
    // Gesture and semantics handlers always call the latest callback
    val currentOnChange by rememberUpdatedState(onChange)
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.fillMaxWidth().height(if (landscape) 116.dp else 132.dp)
                .clip(RoundedCornerShape(12.dp)).background(Color(0xFF303033))
                .semantics {
                    contentDescription = label
                    stateDescription = valueText
                    // Steps counts the gaps between ends, so semantics get steps - 1 intermediate
                    // positions, and 0 means continuous.
                    progressBarRangeInfo = ProgressBarRangeInfo(fraction, 0f..1f, if (steps > 0) steps - 1 else 0)
                    // Returning true reports that the accessibility request was handled.
                    setProgress { currentOnChange(it.coerceIn(0f, 1f)); true }
                }
                .pointerInput(Unit) {
                    // Y grows downward, so it is inverted. A tap a quarter of the way down the bar
                    // gives 1 - 0.25 = 0.75.
                    detectTapGestures { offset -> currentOnChange((1f - offset.y / size.height).coerceIn(0f, 1f)) }
                }
                .pointerInput(Unit) {
                    // Drag start updates immediately. Consuming each move keeps the panel's
                    // vertical scroll from also moving, and dragging past an edge clamps to 0 or
                    // 1.
                    detectDragGestures(
                        onDragStart = { offset -> currentOnChange((1f - offset.y / size.height).coerceIn(0f, 1f)) },
                        onDrag = { change, _ ->
                            change.consume()
                            currentOnChange((1f - change.position.y / size.height).coerceIn(0f, 1f))
                        },
                    )
                },
        ) {
            // The fill never drops below 1 percent of the height, so a thin sliver shows at the
            // minimum.
            Box(Modifier.fillMaxWidth().fillMaxHeight(fraction.coerceIn(0.01f, 1f)).align(Alignment.BottomCenter).background(Color.White))
            Text(
                valueText,
                color = Color.White,
                fontSize = 15.sp,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp).background(Color(0x99000000), RoundedCornerShape(5.dp)).padding(horizontal = 3.dp),
            )
        }
        // Capped to one line so that long labels keep the four columns aligned.
        Text(label, color = darkText, fontSize = 13.sp, maxLines = 1, modifier = Modifier.padding(top = 9.dp))
    }
}
