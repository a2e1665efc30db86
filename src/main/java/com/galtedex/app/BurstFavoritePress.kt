/*
 * Handles one press on the favorite control. On the first down it marks the control pressed and
 * emits trace events, but only while it is enabled. It then waits for the pointer to lift. A lift
 * that is not cancelled, while the control is still enabled, is consumed and handed to
 * burstFavoriteActivate.
 */
package com.galtedex.app

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation

internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.burstFavoritePress(currentEnabled: androidx.compose.runtime.State<Boolean>, pressed: androidx.compose.runtime.MutableState<Boolean>, haptic: androidx.compose.ui.hapticfeedback.HapticFeedback, scope: kotlinx.coroutines.CoroutineScope, currentClick: androidx.compose.runtime.State<() -> Unit>, animation: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>, scale: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>, burst: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>) {
    val down = awaitFirstDown()
    // Enabled is read from State, so the value current at this moment is honoured.
    if (currentEnabled.value) {
        pressed.value = true
        MotionTrace.listener?.invoke("favorite-down", down.uptimeMillis, 1f)
        MotionTrace.frame("favorite-ack", 1f)
    }
    val up = waitForUpOrCancellation()
    // Cleared for both a lift and a cancellation, so the pressed look never sticks.
    pressed.value = false
    // Enabled is checked again, so disabling mid-press drops the click.
    if (up != null && currentEnabled.value) {
        up.consume()
        burstFavoriteActivate(
            haptic = haptic,
            scope = scope,
            currentEnabled = currentEnabled,
            currentClick = currentClick,
            animation = animation,
            scale = scale,
            burst = burst
        )
    }
}
