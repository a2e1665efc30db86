/*
 * Ends a rewarded video attempt after a playback error by passing the shared session,
 * continuation, ad refs, observer ref and handler to awaitVideoFinish.
 */
package com.galtedex.app

import android.os.Handler

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

internal class RewardErrorAction(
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
        // Unlike the close actions, this always reports FAILED and passes an extra argument of -1.
        awaitVideoFinish(session, trace, continuation,
            reward, fullscreen, observer, lifecycle, main, VideoAdResult.FAILED, -1)
    }
}
