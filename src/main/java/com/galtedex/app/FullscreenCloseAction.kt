/*
 * Ends a fullscreen video attempt on close by passing the state it shares with the attempt's other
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

internal class FullscreenCloseAction(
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
        // awaitVideoFinish receives the Ref holders themselves, so it can see ads or observers
        // stored into them after this action was built; the result here is always CLOSED.
        awaitVideoFinish(session, trace, continuation,
            reward, fullscreen, observer, lifecycle, main, VideoAdResult.CLOSED)
    }
}
