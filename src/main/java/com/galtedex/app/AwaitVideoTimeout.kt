/*
 * Runs on the main handler as a guard for one ad attempt, using the same session, continuation and
 * Ref boxes that the listeners' actions share, so it ends the attempt through the same
 * awaitVideoFinish path.
 */
package com.galtedex.app

import android.os.Handler

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

// Fails the attempt with code -1003 if the ad is still loading when this fires.
internal class AwaitVideoTimeout(
    private val session: AdSession,
    private val trace: AdTelemetry.Attempt,
    private val continuation: CancellableContinuation<VideoAdResult>,
    private val reward: Ref.ObjectRef<TTRewardVideoAd?>,
    private val fullscreen: Ref.ObjectRef<TTFullScreenVideoAd?>,
    private val observer: Ref.ObjectRef<LifecycleEventObserver?>,
    private val lifecycle: Lifecycle,
    private val main: Handler,
) : Runnable {
    override fun run() {
        // Any state other than LOADING makes this a no-op, so a timeout that fires after the
        // attempt has left loading, whether it succeeded, failed or finished, changes nothing.
        if (session.state == AdSession.State.LOADING) {
            awaitVideoFinish(session, trace, continuation, reward, fullscreen, observer, lifecycle, main, VideoAdResult.FAILED, -1003)
        }
    }
}
