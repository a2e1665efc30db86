/*
 * Provides Compose widgets that animate their own state: a segmented selector with a sliding
 * indicator, a fading content switcher, a favorite toggle with a particle burst, a row that swipes
 * open to show an action, and a pull-to-refresh container. Each widget reads its latest callbacks
 * and enabled flag through rememberUpdatedState, so gesture handlers that outlive a recomposition
 * still call the current values. The stateful widgets keep the last launched animation in a Job
 * state and cancel it before launching another, so only one settle or pop runs at a time. Timing
 * and spring constants come from InteractionPolicy, and several draw passes report progress
 * through MotionTrace.frame.
 */
package com.galtedex.app

import android.view.MotionEvent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.motionEventSpy
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Control points (0.4, 0) and (0.2, 1) give a slow start and a long, gentle arrival; the tweens in
 * this file use this curve.
 */
val MotionCurve = CubicBezierEasing(0.4f, 0.0f, 0.2f, 1.0f)

/**
 * Hands each easing fraction from 0 to 1 to InteractionPolicy.cardProgress, so the shape of this
 * curve is set there.
 */
val CardCurve = Easing { progress -> InteractionPolicy.cardProgress(progress) }

/** Specs for things that move across the screen: a default one, and a quicker one for small changes. */
internal object MotionTokens {
    /**
     * Both specs use MotionCurve, so they differ only in duration: SEGMENT_MS for this one and
     * CONTENT_MS for the compact one.
     */
    val spatialDefault = tween<Float>(InteractionPolicy.SEGMENT_MS, easing = MotionCurve)
    val spatialCompact = tween<Float>(InteractionPolicy.CONTENT_MS, easing = MotionCurve)
}

/**
 * Converts a damping and stiffness pair into the damping ratio Compose expects through
 * InteractionPolicy.dampingRatio; stiffness passes through unchanged, so physicalSpring(11f, 320f)
 * runs at stiffness 320.
 */
fun <T> physicalSpring(damping: Float, stiffness: Float): SpringSpec<T> = spring<T>(
    dampingRatio = InteractionPolicy.dampingRatio(damping, stiffness),
    stiffness = stiffness,
)

/**
 * Places the selection indicator by adding up the measured widths of every segment before the
 * selected one, then animates its x and width with the same tween so it slides and resizes
 * together.
 */
@Composable
fun MotionSegments(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    showBadge: Boolean = false,
    showDivider: Boolean = false,
    badges: List<String>? = null,
) {
    // Returning early also keeps options[selectedIndex] below from indexing an empty list.
    if (options.isEmpty()) return

    // Pixel widths keyed by option id; the map is passed to MotionSegmentItems and survives
    // recomposition.
    val widths = remember { mutableStateMapOf<String, Int>() }
    // A segment with no recorded width counts as 72dp, converted to pixels for the current
    // density.
    val fallbackWidth = with(LocalDensity.current) { 72.dp.toPx() }
    // A selected id that matches no option gives -1, which is raised to 0 so the first segment is
    // highlighted.
    val selectedIndex = options.indexOfFirst { it.first == selected }.coerceAtLeast(0)
    // For example, selecting the third option with recorded widths 100 and 80 before it gives
    // targetX = 180 px.
    val targetX = options.take(selectedIndex).sumOf { (widths[it.first] ?: fallbackWidth).toDouble() }.toFloat()
    val x by animateFloatAsState(targetX, tween(InteractionPolicy.SEGMENT_MS, easing = MotionCurve), label = "segment-x")
    val width by animateFloatAsState(widths[options[selectedIndex].first]?.toFloat() ?: fallbackWidth, tween(InteractionPolicy.SEGMENT_MS, easing = MotionCurve), label = "segment-width")
    BoxWithConstraints(modifier) {
        MotionSegmentItems(showDivider, options, enabled, showBadge, x, width, selected, onSelect, badges, widths)
    }
}

/**
 * Swaps content with a fade plus a short vertical slide whenever contentKey of the target changes;
 * by default the state itself is the key.
 */
@Composable
fun <T> SegmentContent(
    targetState: T,
    contentKey: (T) -> Any? = { it },
    modifier: Modifier = Modifier,
    content: @Composable (T) -> Unit,
) {
    // The incoming content starts 8 px below and moves up while fading in, and the outgoing
    // content moves 8 px up while fading out; SizeTransform(clip = false) lets both draw outside
    // the bounds while the size changes.
    AnimatedContent(
        targetState = targetState,
        modifier = modifier,
        transitionSpec = {
            (
                fadeIn(tween(InteractionPolicy.CONTENT_MS, easing = MotionCurve), initialAlpha = 0f) +
                    slideInVertically(tween(InteractionPolicy.CONTENT_MS, easing = MotionCurve)) { 8 }
                ) togetherWith (
                fadeOut(tween(InteractionPolicy.CONTENT_MS, easing = MotionCurve), targetAlpha = 0f) +
                    slideOutVertically(tween(InteractionPolicy.CONTENT_MS, easing = MotionCurve)) { -8 }
                ) using SizeTransform(clip = false)
        },
        contentKey = contentKey,
        label = "segment-content",
    ) { target -> content(target) }
}

/**
 * A checkbox-like favorite button. A touch enlarges the heart and shows a halo while held.
 * Releasing inside calls burstFavoriteActivate, which toggles through onClick and plays the pop
 * and particle burst. The accessibility click goes through the same path.
 */
@Composable
fun BurstFavorite(
    favorited: Boolean,
    enabled: Boolean = true,
    label: String = "收藏",
    activeLabel: String = "已收藏",
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val pressed = remember { mutableStateOf(false) }
    val scale = remember { Animatable(1f) }
    // Held at 1 means no particles: the Canvas draws only while this value is below 1.
    val burst = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val currentOnClick = rememberUpdatedState(onClick)
    val currentEnabled = rememberUpdatedState(enabled)
    // The running pop animation, kept so a new tap can cancel it before starting another.
    val job = remember { mutableStateOf<Job?>(null) }

    fun activate() = burstFavoriteActivate(haptic, scope, currentEnabled, currentOnClick, job, scale, burst)
    Column(
        modifier = modifier
            .widthIn(min = 56.dp)
            .heightIn(min = 80.dp)
            .semantics(mergeDescendants = true) {
                contentDescription = if (favorited) activeLabel else label
                role = Role.Checkbox
                toggleableState = if (favorited) ToggleableState.On else ToggleableState.Off
                if (!enabled) disabled()
                onClick {
                    // Returning false tells accessibility services that the click was not handled
                    // while disabled.
                    if (currentEnabled.value) {
                        activate()
                        true
                    } else {
                        false
                    }
                }
            }
            .pointerInput(enabled) {
                // Runs once per touch sequence; the down is taken even if a child consumed it.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    // Pressing state and the first haptic apply only when enabled, but the release
                    // below still calls activate, which checks enabled again and does nothing when
                    // it is false.
                    if (currentEnabled.value) pressed.value = true
                    if (currentEnabled.value) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    // A null result means the gesture was cancelled or the pointer left without a
                    // normal release, so the press is dropped without toggling.
                    if (waitForUpOrCancellation() == null) {
                        pressed.value = false
                        return@awaitEachGesture
                    }
                    pressed.value = false
                    activate()
                }
            }
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(32.dp), contentAlignment = Alignment.Center) {
            Canvas(Modifier.size(60.dp)) {
                // Eight dots at 45 degree steps move from 14dp to 30dp out while shrinking from
                // 2.5dp and fading; at value 0.5 each dot sits 22dp out with a 1.25dp radius and
                // alpha 0.5.
                val value = burst.value
                if (value < 1f) for (index in 0 until 8) {
                    val angle = index * Math.PI / 4
                    val distance = (14f + value * 16f).dp.toPx()
                    drawCircle(
                        coral.copy(alpha = 1f - value),
                        (2.5f * (1f - value)).dp.toPx(),
                        center + Offset(cos(angle).toFloat() * distance, sin(angle).toFloat() * distance),
                    )
                }
            }
            AppIcon(
                "heart",
                Modifier
                    .size(28.dp)
                    .graphicsLayer {
                        // While held, the fixed 1.16 scale overrides the animatable; after release
                        // the pop animation from burstFavoriteActivate takes over.
                        val visual = if (pressed.value) 1.16f else scale.value
                        scaleX = visual
                        scaleY = visual
                    }
                    .drawBehind {
                        if (pressed.value) {
                            // Reported on every draw pass while pressed, together with the halo at
                            // 80% of the larger side.
                            MotionTrace.frame("favorite-feedback", 1f)
                            drawCircle(coral.copy(alpha = 0.18f), size.maxDimension * 0.8f)
                        }
                    },
                if (favorited) coral else darkText,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(if (favorited) activeLabel else label, color = if (favorited) coral else textSecondary, fontSize = 12.sp, lineHeight = 18.sp, maxLines = 1)
    }
}

/** Toggles the favorite through the click callback, then pops the heart and bursts the particles. */
internal fun burstFavoriteActivate(
    haptic: HapticFeedback,
    scope: CoroutineScope,
    currentEnabled: State<Boolean>,
    currentClick: State<() -> Unit>,
    animation: MutableState<Job?>,
    scale: Animatable<Float, AnimationVector1D>,
    burst: Animatable<Float, AnimationVector1D>,
) {
    // This check is what blocks the pointer path, which calls activate without checking enabled
    // itself.
    if (!currentEnabled.value) return
    // The callback runs first, so the caller flips the favorite state while the animation starts.
    currentClick.value()
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    // Cancelling the previous job also cancels its child burst coroutine, so rapid taps restart
    // the pop instead of stacking animations.
    animation.value?.cancel()
    animation.value = scope.launch {
        // The burst runs as a child coroutine in parallel with the scale pop, which jumps to 1.28
        // and springs back to 1.
        launch { burstFavoriteAnimate(burst) }
        scale.snapTo(1.28f)
        scale.animateTo(1f, physicalSpring(11f, 320f))
    }
}

/**
 * Dragging the content left reveals an action button behind it. While a finger is down, the offset
 * comes from the raw drag value. After release, a spring on the settling animatable moves it to
 * open or closed, so the two values hand over at each gesture boundary.
 */
@Composable
fun SwipeActionRow(actionLabel: String, onAction: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val width = remember { mutableFloatStateOf(0f) }
    val drag = remember { mutableFloatStateOf(0f) }
    val settling = remember { Animatable(0f) }
    val dragging = remember { mutableStateOf(false) }
    val job = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val currentAction = rememberUpdatedState(onAction)
    // Copies the current drag offset into the animatable before turning dragging off so the
    // content does not jump; the open rest point is 44% of the width, for example -440 px for a
    // 1000 px row.
    fun settle(open: Boolean) {
        val start = drag.floatValue
        job.value?.cancel()
        job.value = scope.launch {
            settling.snapTo(start)
            dragging.value = false
            settling.animateTo(if (open) -width.floatValue * 0.44f else 0f, physicalSpring(24f, 190f))
        }
    }
    // Negative values move the content left; zero is closed.
    val value = if (dragging.value) drag.floatValue else settling.value
    Box(
        modifier
            .fillMaxWidth()
            .onSizeChanged { width.floatValue = it.width.toFloat() }
            .clip(RoundedCornerShape(14.dp))
            .background(coral.copy(alpha = 0.15f))
            .drawBehind { MotionTrace.frame("swipe", if (width.floatValue > 0f) value / width.floatValue else 0f) },
        contentAlignment = Alignment.TopStart,
    ) {
        // The action is composed only after the content has moved more than 1 px left; its button
        // takes 40% of the width at the end of the row.
        if (value < -1f) Row(Modifier.matchParentSize(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            TextButton({ currentAction.value() }, Modifier.fillMaxWidth(0.4f)) {
                Text(actionLabel, color = Color(0xFFB3261E))
            }
        }
        Box(
            Modifier
                .offset { IntOffset(value.roundToInt(), 0) }
                .fillMaxWidth()
                .background(warmBase)
                .semantics(mergeDescendants = false) {
                    // Lets accessibility services run the action without swiping.
                    customActions = listOf(
                        CustomAccessibilityAction(actionLabel) { currentAction.value(); true },
                    )
                }
                .pointerInput(width.floatValue) {
                    detectHorizontalDragGestures(
                        onDragStart = {
                            job.value?.cancel()
                            drag.floatValue = settling.value
                            dragging.value = true
                        },
                        onDragEnd = { settle(InteractionPolicy.revealDelete(drag.floatValue, width.floatValue)) },
                        onDragCancel = { settle(false) },
                        onHorizontalDrag = { change, amount ->
                            change.consume()
                            drag.floatValue = (drag.floatValue + amount).coerceIn(-width.floatValue * 0.85f, 0f)
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

/**
 * Turns leftover downward scroll from nested scrolling children into a pull offset. The offset is
 * shown with resistance, capped at 160dp, and moves both the indicator and the content. When the
 * finger lifts, settle either springs back or, past 64dp with refresh enabled, holds at 48dp while
 * onRefresh runs. Release is detected both by a motion-event spy and by a pointer loop; settle
 * ignores whichever call arrives second.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MotionRefresh(onRefresh: suspend () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable () -> Unit) {
    val density = LocalDensity.current
    val limit = with(density) { 160.dp.toPx() }
    val trigger = with(density) { 64.dp.toPx() }
    val hold = with(density) { 48.dp.toPx() }
    val scope = rememberCoroutineScope()
    val currentRefresh = rememberUpdatedState(onRefresh)
    val currentEnabled = rememberUpdatedState(enabled)
    val distance = remember { mutableFloatStateOf(0f) }
    val dragging = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val job = remember { mutableStateOf<Job?>(null) }
    val animation = remember { Animatable(0f) }
    // Set false when a second finger lands or the gesture is cancelled, so such a release springs
    // back without refreshing.
    val touchedDown = remember { mutableStateOf(true) }
    // While dragging, the raw distance goes through InteractionPolicy.resistedPull; otherwise the
    // animated value is shown.
    val pull = (if (dragging.value) InteractionPolicy.resistedPull(distance.floatValue, limit) else animation.value).coerceIn(0f, limit)
    fun settle(confirmRelease: Boolean) {
        // The early return makes repeated release signals harmless once the drag has ended.
        if (!dragging.value) return
        val start = InteractionPolicy.resistedPull(distance.floatValue, limit)
        val refresh = confirmRelease && start >= trigger && currentEnabled.value
        job.value?.cancel()
        // UNDISPATCHED starts the coroutine at once on the calling thread instead of waiting for a
        // dispatch, until its first suspension.
        job.value = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            animation.snapTo(start)
            dragging.value = false
            distance.floatValue = 0f
            refreshing.value = refresh
            if (!refresh) animation.animateTo(0f, physicalSpring(18f, 160f)) else {
                // runRefreshCycle gets three suspend steps: move to the 48dp hold, run the current
                // onRefresh, then clear refreshing and spring back to 0.
                runRefreshCycle(
                    { animation.animateTo(hold, tween(90, easing = MotionCurve)) },
                    { currentRefresh.value() },
                    {
                        refreshing.value = false
                        animation.animateTo(0f, physicalSpring(18f, 160f))
                    },
                )
            }
        }
    }
    // Disabling refresh in the middle of a pull ends the pull without refreshing.
    LaunchedEffect(enabled) {
        if (!enabled && dragging.value) settle(false)
    }
    // The connection reads state holders rather than captured values, so it stays current while it
    // is remembered.
    val connection = remember(limit, trigger) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only user-driven scrolling is used, and none while a refresh is running or
                // refresh is disabled.
                if (source != NestedScrollSource.UserInput || refreshing.value || !currentEnabled.value) return Offset.Zero
                // Scrolling back up during a pull shrinks the pull before the child scrolls: with
                // distance 30 and available -50, 30 is consumed and the child receives the
                // remaining -20.
                if (available.y < 0f && dragging.value && distance.floatValue > 0f) {
                    val consumed = max(available.y, -distance.floatValue)
                    distance.floatValue += consumed
                    return Offset(0f, consumed)
                }
                return Offset.Zero
            }

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                if (available.y > 0f && !refreshing.value && currentEnabled.value) {
                    if (!dragging.value) {
                        job.value?.cancel()
                        // Resume the drag from the offset that is still on screen.
                        distance.floatValue = -limit / InteractionPolicy.RESISTANCE * ln((1f - animation.value / limit).coerceIn(0.001f, 1f))
                        dragging.value = true
                    }
                    // Caps the raw distance at eight times the limit, and all downward leftover
                    // scroll is consumed.
                    distance.floatValue = (distance.floatValue + available.y).coerceAtMost(limit * 8)
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }

            /**
             * While pulling, the whole fling is consumed so the child does not fling under the
             * indicator.
             */
            override suspend fun onPreFling(available: Velocity): Velocity =
                if (dragging.value) available else Velocity.Zero
        }
    }
    Box(
        modifier
            .fillMaxSize()
            .nestedScroll(connection)
            .motionEventSpy { event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> touchedDown.value = true
                    MotionEvent.ACTION_UP -> settle(touchedDown.value)
                    MotionEvent.ACTION_CANCEL -> { touchedDown.value = false; settle(false) }
                    // A second finger clears touchedDown, so the later ACTION_UP settles without
                    // refreshing.
                    MotionEvent.ACTION_POINTER_DOWN -> touchedDown.value = false
                }
            }
            .pointerInput(Unit) {
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    val up = waitForUpOrCancellation()
                    // This loop also ends the pull: a cancelled gesture passes false and a normal
                    // release passes true.
                    settle(up != null)
                }
            }
            .drawBehind { MotionTrace.frame("refresh", pull) },
        contentAlignment = Alignment.TopStart,
    ) {
        // The indicator fades in over the first 48dp of pull, for example alpha 0.5 at 24dp.
        Box(Modifier.fillMaxWidth().height(48.dp).graphicsLayer { alpha = (pull / hold).coerceIn(0f, 1f) }, contentAlignment = Alignment.Center) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The icon turns 2 degrees for each pixel of pull.
                if (refreshing.value) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else AppIcon("history", Modifier.size(18.dp).graphicsLayer { rotationZ = pull * 2f }, coral)
                // The label changes to the release prompt once the pull reaches the 64dp trigger.
                Text(if (refreshing.value) "正在刷新" else if (pull >= trigger) "松手刷新" else "下拉刷新", color = mutedText, fontSize = 12.sp)
            }
        }
        Box(Modifier.offset { IntOffset(0, pull.roundToInt()) }, contentAlignment = Alignment.TopStart) { content() }
    }
}
