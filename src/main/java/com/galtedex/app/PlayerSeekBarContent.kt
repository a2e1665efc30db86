/*
 * Draws the track of a Material 3 slider used as a player seek bar. It draws a grey full-width
 * line, then an accent line from the start edge to the current position, then a round thumb there.
 * The slider value is in the same units as duration and becomes a fraction of the width, mirrored
 * in right-to-left layouts.
 */
package com.galtedex.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
internal class PlayerSeekBarContent(
    private val duration: Long
) {
    @Composable
    operator fun invoke(state: SliderState) {
        Canvas(modifier = Modifier.fillMaxWidth().height(12.dp)) {
            val position = state.value
            val totalDuration = duration.coerceAtLeast(1L).toFloat()
            val rtl = layoutDirection == LayoutDirection.Rtl
            // Durations below 1 count as 1, which avoids dividing by zero. Clamping the value
            // keeps the fraction within 0..1. For example, a value of 30000 with a duration of
            // 120000 gives 0.25, so the thumb sits at a quarter of the width, or three quarters in
            // RTL.
            val progressFraction = position.coerceIn(0f, totalDuration) / duration.coerceAtLeast(1L)
            val progressX = size.width * if (rtl) 1f - progressFraction else progressFraction
            val y = size.height / 2f
            // Start and end swap in RTL, so progress grows from the right edge.
            val start = Offset(if (rtl) size.width else 0f, y)
            val end = Offset(if (rtl) 0f else size.width, y)
            val progress = Offset(progressX, y)
            drawLine(Color(0xFF555558), start, end, strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
            // The accent line is drawn after the grey line, and the thumb after both, so each
            // covers what lies under it.
            drawLine(playerAccent, start, progress, strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
            drawCircle(playerAccent, radius = 6.dp.toPx(), center = progress)
        }
    }
}
