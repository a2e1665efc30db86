@file:JvmName("OpsPlacementKt")

package com.galtedex.app

import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.delay

internal fun Modifier.opsExposure(slot: String?, show: Series): Modifier {
    // Without a slot, no exposure tracking is attached.
    if (slot == null) return this
    return composed {
        val inView = remember(slot, show.id) { mutableStateOf(false) }
        val inputActive = LocalMediaForeground.current
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // True only while the lifecycle is at least RESUMED.
        val screenActive = remember(lifecycle) {
            mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        }
        DisposableEffect(lifecycle) {
            val observer = LifecycleEventObserver { _, _ ->
                screenActive.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            }
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }
        // Restarts whenever visibility, foreground media input or resumed state changes, or the
        // item changes.
        LaunchedEffect(inView.value, inputActive, screenActive.value, slot, show.id) {
            exposureEffect(inputActive, show, slot, inView, screenActive)
        }
        // At least half of the laid-out area must be inside the window.
        onGloballyPositioned { coordinates ->
            val bounds = coordinates.boundsInWindow()
            // Zero-size items never count. Example: a 200×100 item with 60 rows on screen gives
            // 200×60 = 12000 ≥ 10000, so it counts as visible.
            val visible = coordinates.size.width > 0 &&
                coordinates.size.height > 0 &&
                (bounds.right - bounds.left) * (bounds.bottom - bounds.top) >=
                coordinates.size.width.toFloat() * coordinates.size.height * .5f
            inView.value = visible
        }
    }
}

/**
 * Reports one exposure of the slot once the item has stayed at least half visible for a second
 * while its screen is resumed and takes input. The effect restarts on every change, so leaving
 * view before then reports nothing, and each new stay reports again.
 */
private suspend fun exposureEffect(
    inputActive: Boolean,
    show: Series,
    slot: String,
    inView: MutableState<Boolean>,
    screenActive: MutableState<Boolean>,
) {
    if (!inView.value || !inputActive || !screenActive.value) return
    delay(1_000L)
    Ops.emit("placement_exposure", series = show.id, category = show.categoryId, slot = slot, label = show.title)
}
