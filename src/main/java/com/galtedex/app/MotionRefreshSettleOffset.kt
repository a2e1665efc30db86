/*
 * Springs the refresh return offset to the hold position using physicalSpring(18f, 160f).
 */
package com.galtedex.app

private suspend fun motionRefreshSettleOffset(returnOffset: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>, hold: Float) {
    returnOffset.animateTo(hold, animationSpec = physicalSpring(18f, 160f))
}
