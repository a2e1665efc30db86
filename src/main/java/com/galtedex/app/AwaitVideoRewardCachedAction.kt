/*
 * Defers the reward ad's argument-less cached signal into a function that awaitVideoEvent can run
 * later, forwarding the attempt context and the shared rewarded flag to awaitVideoShowReward.
 */
package com.galtedex.app

import android.app.Activity
import android.os.Handler

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class AwaitVideoRewardCachedAction(
    private val reward: Ref.ObjectRef<TTRewardVideoAd?>,
    private val session: AdSession,
    private val trace: AdTelemetry.Attempt,
    private val activity: Activity,
    private val canPresent: () -> Boolean,
    private val lifecycle: Lifecycle,
    private val continuation: CancellableContinuation<VideoAdResult>,
    private val fullscreen: Ref.ObjectRef<TTFullScreenVideoAd?>,
    private val observer: Ref.ObjectRef<LifecycleEventObserver?>,
    private val main: Handler,
    private val rewarded: Ref.BooleanRef,
) : () -> Unit {
    override fun invoke() {
        // reward.element is read at invoke time, so the ad stored by the loaded task after this
        // action was built is the one passed; it can still be null if none was stored.
        awaitVideoShowReward(session, reward, trace, activity, canPresent, lifecycle, continuation, fullscreen, observer, main, rewarded, reward.element)
    }
}
