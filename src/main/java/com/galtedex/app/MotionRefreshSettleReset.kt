/*
 * Ends a refresh: it clears the refreshing flag, then springs the offset back to 0.
 */
package com.galtedex.app

private suspend fun motionRefreshSettleReset(returnOffset: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>, refreshing: androidx.compose.runtime.MutableState<Boolean>) {
    // Cleared before the spring starts, so the flag is already false while the offset returns.
    refreshing.value = false
    returnOffset.animateTo(0f, animationSpec = physicalSpring(18f, 160f))
}
