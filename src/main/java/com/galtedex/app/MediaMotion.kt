/*
 * Runs a shared-element expansion from media cards into detail pages on top of Compose's
 * SharedTransitionLayout. MediaExpansionHost opens the transition scope and puts the scope and the
 * navigation into composition locals. Each MediaCard gets a random key and records its root
 * bounds. A click stores those bounds as the pending origin before onClick runs. Parts tagged with
 * sharedMedia or mediaElement are matched across card and page by "key:part" strings. The host
 * must wrap the cards, because sharedMedia and mediaElement return the modifier unchanged when
 * their locals are null.
 */
@file:OptIn(ExperimentalSharedTransitionApi::class)

package com.galtedex.app

import androidx.compose.animation.BoundsTransform
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.UUID

private val LocalSharedMotion = compositionLocalOf<SharedTransitionScope?> { null }
val LocalMediaNavigation = compositionLocalOf<MediaNavigation?> { null }
private val LocalCardElements = compositionLocalOf<MediaElements?> { null }
/**
 * MediaIdentity copies this into LocalCardElements, so destination parts get the same keys as the
 * card they came from.
 */
internal val LocalDestinationElements = compositionLocalOf<MediaElements?> { null }
val LocalMediaForeground = compositionLocalOf { true }
val LocalMediaSeed = compositionLocalOf<MediaOrigin?> { null }
/**
 * Animated bounds, used only for the elements of the page that is currently transitioning.
 */
private val MediaBounds = BoundsTransform { _, _ ->
    tween(durationMillis = InteractionPolicy.CARD_MS, easing = cardCurve)
}
/**
 * Every other shared element jumps straight to its new bounds, with no animation.
 */
private val SettledMediaBounds = BoundsTransform { _, _ -> snap() }

@Composable
internal fun Modifier.sharedMedia(elementKey: String, visible: Boolean): Modifier {
    // Outside a MediaExpansionHost there is no scope, so nothing is shared.
    val scope = LocalSharedMotion.current ?: return this
    val navigation = LocalMediaNavigation.current
    // While the top page carries a seriesId, no element is shared at all.
    if (navigation?.pages?.lastOrNull()?.seriesId != null) return this
    // Only the top page's origin key counts, and only while navigation reports a transition.
    val transitionKey = navigation?.takeIf { it.transitioning }?.pages?.lastOrNull()?.origin?.key
    // The colon stops one key from matching another that merely starts with it. For example, with
    // origin "abc", "abc:title" matches but "abcd:title" and "xyz:title" do not.
    val mediaScene = transitionKey?.let { elementKey.startsWith("$it:") } == true
    return with(scope) {
        // For "abc:title" in that scene: tween, drawn in the overlay, z 1. For "abc:surface":
        // tween, kept in place, z 0, so titles draw above the surface. For anything else: snap.
        sharedElementWithCallerManagedVisibility(
            sharedContentState = rememberSharedContentState(elementKey),
            visible = visible,
            boundsTransform = if (mediaScene) MediaBounds else SettledMediaBounds,
            renderInOverlayDuringTransition = mediaScene && !elementKey.endsWith(":surface"),
            zIndexInOverlay = if (elementKey.endsWith(":surface")) 0f else 1f
        )
    }
}

@Composable
fun Modifier.mediaElement(part: String): Modifier {
    // With no card or destination elements provided, the part stays a plain modifier.
    val elements = LocalCardElements.current ?: return this
    return sharedMedia("${elements.key}:$part", elements.visible)
}

@Composable
fun MediaCard(
    title: String,
    cover: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable (open: () -> Unit) -> Unit
) {
    val navigation = LocalMediaNavigation.current
    // The key lasts as long as this card stays in composition, which links the card to the pages
    // opened from it.
    val key = remember { UUID.randomUUID().toString() }
    // Last known bounds of the card, handed to the expansion as its origin.
    val bounds = remember { mutableStateOf(Rect.Zero) }
    // An open page for this card means the page owns the shared elements, so the card's copies are
    // hidden.
    val open = navigation?.pages?.any { it.origin.key == key && it.open } == true
    val showElements = !open
    // The bounds state object is stable, so the click reads the latest bounds when it fires rather
    // than when it was remembered.
    val clickAction = remember(title, navigation, key, cover, onClick) {
        {
            // Clicks during a transition are dropped. Without navigation, onClick still runs but
            // no origin is recorded.
            if (navigation == null || !navigation.transitioning) {
                navigation?.pending = MediaOrigin(key, title, cover, bounds.value)
                onClick()
            }
        }
    }
    CompositionLocalProvider(LocalCardElements provides MediaElements(key, showElements)) {
        MediaLayer(modifier, bounds, key, showElements, content, clickAction)
    }
}

/**
 * The card itself: its surface is the shared element a page grows from, and its bounds in the root
 * become the page's origin.
 */
@Composable
private fun MediaLayer(
    modifier: Modifier,
    bounds: MutableState<Rect>,
    key: String,
    visible: Boolean,
    content: @Composable (open: () -> Unit) -> Unit,
    open: () -> Unit,
) {
    // Bounds are refreshed on every layout pass, so the origin matches where the card sits at
    // click time.
    Box(modifier.onGloballyPositioned { bounds.value = it.boundsInRoot() }.sharedMedia("$key:surface", visible)) {
        content(open)
    }
}

@Composable
fun MediaIdentity(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalCardElements provides LocalDestinationElements.current, content = content)
}

@Composable
fun MediaExpansionHost(
    navigation: MediaNavigation,
    content: @Composable () -> Unit,
    prepare: suspend (MediaPage) -> Unit = {},
    detail: @Composable (MediaPage) -> Unit
) {
    // Holds the host's bounds in root coordinates, refreshed each time the host is positioned.
    val clipBounds = remember { mutableStateOf(Rect.Zero) }
    SharedTransitionLayout(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .onGloballyPositioned { clipBounds.value = it.boundsInRoot() }
    ) {
        CompositionLocalProvider(
            LocalSharedMotion provides this,
            LocalMediaNavigation provides navigation
        ) {
            // MediaExpansionHostContent returns a composable lambda, which is invoked right away
            // inside these locals.
            MediaExpansionHostContent(navigation, content, prepare, detail, clipBounds)()
        }
    }
}

@Composable
fun MediaLoadingCard(title: String, cover: String, back: () -> Unit) {
    // Placeholder detail layout: a black 16:9 header with a back action, then a heading and the
    // poster with the title.
    Column(Modifier.fillMaxSize().background(warmBase)) {
        Box(Modifier.fillMaxWidth().statusBarsPadding().background(Color.Black)) {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f)) {
                ActionIcon("back", "返回", Color.White, back)
            }
        }
        // Weight makes the body take the height left under the header, and clipToBounds keeps its
        // overflow out of the header.
        Column(Modifier.weight(1f).clipToBounds().padding(16.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Column {
                Text("详情", color = darkText, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Box(Modifier.padding(top = 6.dp).size(width = 30.dp, height = 3.dp).background(playerAccent, RoundedCornerShape(2.dp)))
            }
            // Here the title's key comes from the destination elements, so it pairs with the
            // source card's title element.
            MediaIdentity {
                Row(verticalAlignment = Alignment.Top) {
                    PosterImage(cover, Modifier.width(86.dp), title)
                    Spacer(Modifier.width(14.dp))
                    Text(
                        title,
                        Modifier.weight(1f).padding(top = 4.dp).mediaElement("title"),
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        color = darkText,
                        maxLines = 2
                    )
                }
            }
        }
    }
}
