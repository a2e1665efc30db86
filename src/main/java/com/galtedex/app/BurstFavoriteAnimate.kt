/*
 * Restarts the favorite burst from 0 and animates its progress to 1 over 420 ms.
 */
package com.galtedex.app

import androidx.compose.animation.core.tween

internal suspend fun burstFavoriteAnimate(burst: androidx.compose.animation.core.Animatable<Float, androidx.compose.animation.core.AnimationVector1D>) {
    burst.snapTo(0f)
    burst.animateTo(1f, animationSpec = tween(durationMillis = 420, delayMillis = 0))
}
