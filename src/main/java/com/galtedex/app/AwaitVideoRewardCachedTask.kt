/*
 * Handles the reward cached callback that carries an ad, running on the main handler: it either
 * releases the ad when the session has ended or passes it straight on to awaitVideoShowReward.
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

internal class AwaitVideoRewardCachedTask(
    private val session: AdSession,
    private val listener: AwaitVideoRewardListener,
    private val value: TTRewardVideoAd?,
    private val reward: Ref.ObjectRef<TTRewardVideoAd?>,
    private val trace: AdTelemetry.Attempt,
    private val activity: Activity,
    private val canPresent: () -> Boolean,
    private val lifecycle: Lifecycle,
    private val continuation: CancellableContinuation<VideoAdResult>,
    private val fullscreen: Ref.ObjectRef<TTFullScreenVideoAd?>,
    private val observer: Ref.ObjectRef<LifecycleEventObserver?>,
    private val main: Handler,
    private val rewarded: Ref.BooleanRef,
) : Runnable {
    override fun run() {
        // A FINISHED session keeps nothing, so the ad's mediation manager is destroyed, and
        // runCatching swallows any SDK exception.
        if (session.state == AdSession.State.FINISHED) {
            runCatching { value?.mediationManager?.destroy() }
            return
        }
        // The delivered value is passed instead of reward.element, so this path needs no earlier
        // store by the loaded task and does not go through awaitVideoEvent.
        awaitVideoShowReward(session, reward, trace, activity, canPresent, lifecycle, continuation, fullscreen, observer, main, rewarded, value)
    }
}
