/*
 * Draws a segmented control whose highlight slides between options. MotionSegments finds the
 * selected index and animates the indicator's x offset and width. Those targets come from pixel
 * widths that each segment reports. MotionSegmentItems lays out the row and paints the indicator
 * behind it. The widths map is the shared state: segments write their measured widths into it
 * during layout, and those writes move the animation targets read in MotionSegments. The caller
 * owns the selection. A tap only calls select, and the indicator moves once the caller passes a
 * new selected value.
 */
package com.galtedex.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun MotionSegments(
    options: List<Pair<String, String>>,
    selected: String,
    underline: Boolean,
    modifier: Modifier = Modifier,
    dark: Boolean = false,
    equalWidth: Boolean = false,
    icons: List<String>? = null,
    select: (String) -> Unit
) {
    // Keyed by option value, holding each segment's measured width in pixels; it is empty until
    // the first layout, so both animation targets start at 0 and the indicator grows into place
    // once segments are measured.
    val widths = remember { mutableStateMapOf<String, Int>() }
    // An unknown selected value gives -1, clamped to 0, so x targets 0; indicatorWidth still looks
    // up selected directly and stays 0, so in pill mode the bar collapses to zero width.
    val target = options.indexOfFirst { it.first == selected }.coerceAtLeast(0)
    // Indicator position in pixels: the measured widths of all segments before the selected one.
    val x by animateFloatAsState(
        options.take(target).sumOf { widths[it.first] ?: 0 }.toFloat(),
        MotionTokens.spatialDefault,
        label = "segX"
    )
    // Example: widths {a=120, b=90} with b selected animates x to 120 and the width to 90.
    val indicatorWidth by animateFloatAsState(
        (widths[selected] ?: 0).toFloat(),
        MotionTokens.spatialCompact,
        label = "segmentWidth"
    )
    // BoxWithConstraints supplies the maxWidth that equal-width mode divides among the segments.
    BoxWithConstraints(Modifier.then(modifier)) {
        MotionSegmentItems(equalWidth, options, underline, dark, x, indicatorWidth, selected, select, icons, widths)
    }
}

/**
 * The segments and their moving indicator, drawn at [x] with [indicatorWidth]; each segment
 * records its measured width in [widths].
 */
@Composable
internal fun BoxWithConstraintsScope.MotionSegmentItems(
    equalWidth: Boolean,
    options: List<Pair<String, String>>,
    underline: Boolean,
    dark: Boolean,
    x: Float,
    indicatorWidth: Float,
    selected: String,
    select: (String) -> Unit,
    icons: List<String>?,
    widths: SnapshotStateMap<String, Int>,
) {
    run {
        // Equal-width mode splits the available width evenly, e.g. 320dp over 4 options gives 80dp
        // each; otherwise each segment sizes to its content with a 64dp minimum.
        val itemWidth = if (equalWidth) maxWidth / options.size else Dp.Unspecified
        Row(Modifier.horizontalScroll(rememberScrollState()).clip(RoundedCornerShape(12.dp))
            .background(if (underline) Color.Transparent else if (dark) Color(0xFF2C2C2F) else pageGray)
            .drawBehind {
                MotionTrace.frame("segment", x)
                // Underline mode centres a fixed 24dp bar in the selected segment: for a 100px
                // segment at density 1 the inset is (100−24)/2 = 38px, so the bar spans x+38 to
                // x+62; a segment narrower than 24dp gives a negative inset, and the bar overhangs
                // both edges equally. Pill mode uses a 4dp inset.
                val inset = if (underline) (indicatorWidth - 24.dp.toPx()) / 2 else 4.dp.toPx()
                // The pill is the segment width less 8dp, floored at 0 so a zero or tiny measured
                // width never yields a negative size.
                val barWidth = if (underline) 24.dp.toPx() else (indicatorWidth - inset * 2).coerceAtLeast(0f)
                // The underline sits in the bottom 3dp of the row; the pill starts 4dp from the
                // top and fills the height less 8dp, also floored at 0.
                val offset = Offset(x + inset, if (underline) size.height - 3.dp.toPx() else 4.dp.toPx())
                val indicatorSize = Size(if (underline) 24.dp.toPx() else barWidth, if (underline) 3.dp.toPx() else (size.height - 8.dp.toPx()).coerceAtLeast(0f))
                // Underline uses flat coral, dark pills are white and light pills use
                // accentGradient; the label colours chosen below contrast with these.
                drawRoundRect(
                    brush = if (underline) Brush.linearGradient(listOf(coral, coral)) else if (dark) Brush.linearGradient(listOf(Color.White, Color.White)) else accentGradient,
                    topLeft = offset,
                    size = indicatorSize,
                    cornerRadius = CornerRadius(8.dp.toPx())
                )
            }
        .semantics { testTag = "moving-segment-indicator" }, verticalAlignment = Alignment.Top) { options.forEachIndexed { index, (value, label) ->
            val on = value == selected
            // onSizeChanged sits outside padding, so the recorded width includes the horizontal
            // padding and the indicator covers the whole tap area; padding is 4dp with equal
            // widths or icons and 12dp otherwise.
            Column(
                Modifier.then(if (equalWidth) Modifier.width(itemWidth) else Modifier.widthIn(min = 64.dp))
                    .onSizeChanged { widths[value] = it.width }
                    .selectable(
                        selected = on,
                        role = Role.Tab,
                        onClick = { select(value) }
                    )
                    .padding(horizontal = if (equalWidth || icons != null) 4.dp else 12.dp, vertical = if (underline) 12.dp else 9.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Underline mode only dims unselected labels; in pill mode the selected label must
                // contrast with the indicator (black on white when dark, white on the accent when
                // light), and the others with the track.
                val fg = if (underline) {
                    if (on) darkText else mutedText
                } else if (on) {
                    if (dark) Color.Black else Color.White
                } else {
                    if (dark) Color.White else darkText
                }
                // getOrNull allows icons to be shorter than options; segments past its end show
                // only text.
                val tabIcon = icons?.getOrNull(index)
                if (tabIcon != null) {
                    AppIcon(tabIcon, Modifier.size(22.dp), fg)
                    Spacer(Modifier.height(4.dp))
                }
                // The smaller 11sp size applies whenever an icon list is passed, even to segments
                // without an icon.
                Text(
                    label,
                    color = fg,
                    fontSize = if (icons == null) 12.5.sp else 11.sp,
                    fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1
                )
            }
        } }
    }
}
