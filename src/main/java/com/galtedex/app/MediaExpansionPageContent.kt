/*
 * Shows one page of a stacked media navigation: it either fades in a series detail or grows a page
 * out of its source card's rectangle as progress goes from 0 to 1. Progress and host bounds are
 * read during composition and drawing, so the animation follows those states. Lower pages are
 * hidden from accessibility, and an overlay blocks touches during transitions.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

private class MediaExpansionPageContent(
    private val index: Int,
    private val navigation: MediaNavigation,
    private val page: MediaPage,
    private val progress: State<Float>,
    private val detail: @Composable (MediaPage) -> Unit,
    private val hostBounds: MutableState<Rect>
) {
    @Composable
    fun Content() {
        // Only the last page keeps its semantics, so pages lower in the stack are removed from the
        // accessibility tree.
        Box(Modifier.fillMaxSize().then(if (index < navigation.pages.lastIndex) Modifier.clearAndSetSemantics { } else Modifier)) {
            // Alpha equals progress, so the detail fades in; the empty pointerInput makes this box
            // a hit target, which stops taps reaching pages beneath.
            if (page.seriesId != null) Box(Modifier.fillMaxSize().graphicsLayer { alpha = progress.value }.background(WarmBase).pointerInput(Unit) {}) { detail(page) }
            else {
                // Corners shrink from 14dp at progress 0 to 0dp at progress 1; at 0.5 they are
                // 7dp.
                val roundness = (1 - progress.value) * 14f
                Box(Modifier.fillMaxSize().sharedMedia("${page.origin.key}:surface", page.open).clip(RoundedCornerShape(roundness.dp)).background(WarmBase).pointerInput(Unit) {})
                Box(
                    Modifier.fillMaxSize().drawWithContent {
                        // An origin of Rect.Zero falls back to the host bounds, so the clip starts
                        // as the whole host rectangle.
                        val source = page.origin.bounds.takeUnless { it == Rect.Zero } ?: hostBounds.value; val t = progress.value; MotionTrace.frame("card", t)
                        // Clip grows from the source card's bounds (relative to the host) to the full size as t goes to 1
                        val host = hostBounds.value
                        val remaining = 1f - t
                        val left = (source.left - host.left) * remaining
                        val top = (source.top - host.top) * remaining
                        // With source.left 100, source.right 300, host.left 20, width 400 and t
                        // 0.25, left is 60 and right is 310.
                        val right = (source.right - host.left) * remaining + size.width * t
                        val bottom = (source.bottom - host.top) * remaining + size.height * t
                        clipRect(left, top, right, bottom, ClipOp.Intersect) { this@drawWithContent.drawContent() }
                    }
                ) { if (page.ready) detail(page) else MediaLoadingCard(page.origin.title, page.origin.cover) { navigation.back() } }
            }
            // Declared last so it sits on top and takes pointer events while a transition runs.
            if (navigation.transitioning) Box(Modifier.fillMaxSize().pointerInput(Unit) {})
        }
    }
}

@Composable
internal fun pageContent(
    index: Int,
    navigation: MediaNavigation,
    page: MediaPage,
    progress: State<Float>,
    detail: @Composable (MediaPage) -> Unit,
    hostBounds: MutableState<Rect>,
) = MediaExpansionPageContent(index, navigation, page, progress, detail, hostBounds).Content()
