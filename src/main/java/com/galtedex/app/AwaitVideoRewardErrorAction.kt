/*
 * Captures a reward load error code so that awaitVideoEvent can later end the attempt as FAILED
 * through awaitVideoFinish, with the same shared ad, observer and handler state that the other
 * actions carry.
 */
package com.galtedex.app

import android.os.Handler

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class AwaitVideoRewardErrorAction(
    private val code: Int,
    private val session: AdSession,
    private val trace: AdTelemetry.Attempt,
    private val continuation: CancellableContinuation<VideoAdResult>,
    private val reward: Ref.ObjectRef<TTRewardVideoAd?>,
    private val fullscreen: Ref.ObjectRef<TTFullScreenVideoAd?>,
    private val observer: Ref.ObjectRef<LifecycleEventObserver?>,
    private val lifecycle: Lifecycle,
    private val main: Handler,
) : () -> Unit {
    override fun invoke() {
        // The SDK's code is forwarded as it is, unlike the fixed code that the timeout passes.
        awaitVideoFinish(session, trace, continuation, reward, fullscreen, observer, lifecycle, main, VideoAdResult.FAILED, code)
    }
}
