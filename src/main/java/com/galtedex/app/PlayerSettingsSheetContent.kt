/*
 * Lists the buttons of a player settings sheet, each shown only when its own condition on cast,
 * fullscreen, series or danmaku state holds. The speed, display and episodes buttons only call
 * setSheet with a key naming another sheet. The portrait button changes state itself, and the
 * danmaku button passes its states to composeDanmaku. As a ColumnScope extension, it must be
 * invoked inside a Column.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerSettingsSheetContent(
    private val cast: CastState,
    private val portraitFullscreen: MutableState<Boolean>,
    private val series: Series?,
    private val hasDanmaku: Boolean,
    private val danmaku: DanmakuState,
    private val sendAt: MutableLongState,
    private val player: ExoPlayer,
    private val draftId: MutableState<String?>,
    private val sendError: MutableState<String?>,
    private val sheet: MutableState<String?>,
    private val speed: MutableFloatState,
    private val fullscreen: MutableState<Boolean>,
    private val fillScreen: MutableState<Boolean>,
    private val controls: MutableState<Boolean>,
    private val interaction: MutableIntState,
    private val resumeAfterCompose: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text("播放设置", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp))
        // The speed button appears only when no cast device is set.
        if (cast.device == null) {
            TextButton(onClick = remember { { setSheet(sheet, "speed") } }) { SpeedLabel(speed) }
        }
        // The fill-screen and portrait options appear only while readFullscreen returns true.
        if (readFullscreen(fullscreen)) {
            TextButton(onClick = remember { { setSheet(sheet, "display") } }) { FillScreenText(readFillScreen(fillScreen)) }
            TextButton(
                onClick = remember(portraitFullscreen) {
                    {
                        // Flips the current portrait value, then calls setSheet with null and
                        // touch, as the display sheet rows do.
                        setPortraitFullscreen(portraitFullscreen, !isPortraitFullscreen(portraitFullscreen))
                        setSheet(sheet, null)
                        touch(controls, interaction)
                    }
                },
            ) { DisplayModeLabel() }
        }
        // The episodes button is shown only for a non-null series.
        series?.let {
            TextButton(onClick = remember { { setSheet(sheet, "episodes") } }) { EpisodesLabel() }
        }
        // Both must hold: the content has danmaku and its settings have it enabled.
        if (hasDanmaku && danmaku.settings.enabled) {
            TextButton(
                onClick = remember(sendAt, player, draftId, sendError) {
                    { composeDanmaku(player, sendAt, draftId, sendError, resumeAfterCompose, sheet) }
                },
            ) { DanmakuLabel() }
        }
        Spacer(Modifier.height(24.dp))
    }
}
