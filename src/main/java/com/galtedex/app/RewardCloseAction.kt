/*
 * Ends a rewarded video attempt on close by passing the state it shares with the attempt's other
 * callbacks to awaitVideoFinish.
 */
package com.galtedex.app

import android.os.Handler

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class RewardCloseAction(
    private val rewarded: Ref.BooleanRef,
    private val session: AdSession,
    private val trace: AdTelemetry.Attempt,
    private val continuation: CancellableContinuation<VideoAdResult>,
    private val reward: Ref.ObjectRef<TTRewardVideoAd?>,
    private val fullscreen: Ref.ObjectRef<TTFullScreenVideoAd?>,
    private val observer: Ref.ObjectRef<LifecycleEventObserver?>,
    private val lifecycle: Lifecycle,
    private val main: Handler
) : Function0<Unit> {

    override fun invoke() {
        // The result is chosen when the close fires. It is REWARDED if the shared rewarded flag
        // was already set, as RewardArrivedAction does after a granted reward, and otherwise
        // CLOSED. For example, a close before any accepted reward gives CLOSED.
        awaitVideoFinish(session, trace, continuation,
            reward, fullscreen, observer, lifecycle, main,
            if (rewarded.element) VideoAdResult.REWARDED else VideoAdResult.CLOSED)
    }
}
