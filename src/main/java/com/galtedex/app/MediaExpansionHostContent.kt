package com.galtedex.app

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics

internal class MediaExpansionHostContent(
    private val navigation: MediaNavigation,
    private val content: @Composable () -> Unit,
    private val prepare: suspend (MediaPage) -> Unit,
    private val detail: @Composable (MediaPage) -> Unit,
    private val hostBounds: MutableState<Rect>
) {
    @Composable
    operator fun invoke() {
        BackHandler(enabled = navigation.pages.isNotEmpty(), onBack = remember(navigation) { { navigation.back() } })
        CompositionLocalProvider(LocalMediaForeground provides navigation.pages.isEmpty()) {
            mediaExpansionOverlay(navigation, content)
        }
        // Keying each page by its origin key keeps its animation and effects attached to that page
        // when the list changes, rather than to its position.
        navigation.pages.forEachIndexed { index, page ->
            key(page.origin.key) {
                // Series pages take 150 ms, others 520 ms.
                val progress = animateFloatAsState(
                    if (page.open) 1f else 0f,
                    tween(
                        if (page.seriesId != null) 150 else InteractionPolicy.CARD_MS,
                        easing = cardCurve
                    ),
                    label = "media-transition"
                )
                LaunchedEffect(page) { prepare(page) }
                // Restarts on every animation frame and whenever closing changes, so closingEffect
                // always sees the current progress.
                LaunchedEffect(progress.value, page.closing) { closingEffect(page, navigation, progress) }
                // Only the last page, while open and not closing, counts as foreground.
                CompositionLocalProvider(
                    LocalDestinationElements provides MediaElements(page.origin.key, page.open),
                    LocalMediaSeed provides page.origin,
                    LocalMediaForeground provides (index == navigation.pages.lastIndex && page.open && !page.closing)
                ) { pageContent(index, navigation, page, progress, detail, hostBounds) }
            }
        }
    }
}

/**
 * The app under the pages. It stays composed while pages are open, so its state survives, but is
 * hidden from accessibility then; taps are held back while a page animates.
 */
@Composable
private fun mediaExpansionOverlay(navigation: MediaNavigation, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().then(if (navigation.pages.isNotEmpty()) Modifier.clearAndSetSemantics { } else Modifier)) {
        content()
        if (navigation.transitioning) Box(Modifier.fillMaxSize().pointerInput(Unit) {})
    }
}

/**
 * Moves a page through its life as its animation runs: a new page starts opening, a fully open
 * page shows its content and lets taps through again, and a fully closed page leaves the stack.
 */
private fun closingEffect(page: MediaPage, navigation: MediaNavigation, progress: State<Float>) {
    when {
        !page.open && !page.closing -> page.open = true
        page.open && progress.value >= 1f -> {
            page.ready = true
            navigation.transitioning = false
        }
        page.closing && progress.value <= 0f -> {
            navigation.pages.remove(page)
            navigation.transitioning = false
        }
    }
}
