package com.galtedex.app

import android.app.Activity
import android.os.Handler

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

/**
 * Load listener for full-screen video ads. Once an ad is cached it is shown,
 * unless the session has already finished, in which case the ad is destroyed.
 */
internal class VideoAdListener(
    private val session: AdSession,
    private val trace: AdTelemetry.Attempt,
    private val continuation: CancellableContinuation<VideoAdResult>,
    private val reward: Ref.ObjectRef<TTRewardVideoAd?>,
    private val fullscreen: Ref.ObjectRef<TTFullScreenVideoAd?>,
    private val observer: Ref.ObjectRef<LifecycleEventObserver?>,
    private val lifecycle: Lifecycle,
    private val main: Handler,
    private val activity: Activity,
    private val canPresent: () -> Boolean
) : TTAdNative.FullScreenVideoAdListener {

    override fun onError(code: Int, message: String?) {
        // Load errors carry their code into AwaitVideoFullscreenErrorAction, which is dispatched through
        // awaitVideoEvent with the session and continuation.
        awaitVideoEvent(main, session, continuation,
            AwaitVideoFullscreenErrorAction(code, session, trace, continuation, reward, fullscreen,
                observer, lifecycle, main))
    }

    override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd) {
        // The loaded ad is stored via AwaitVideoFullscreenLoadedTask on the main thread, and this listener
        // is passed along with it.
        main.post(AwaitVideoFullscreenLoadedTask(session, this, fullscreen, ad, trace))
    }

    override fun onFullScreenVideoCached() {
        // This overload gets no ad, so AwaitVideoFullscreenCachedAction works from the fullscreen ref.
        awaitVideoEvent(main, session, continuation,
            AwaitVideoFullscreenCachedAction(fullscreen, session, trace, activity, canPresent,
                lifecycle, continuation, reward, observer, main))
    }

    override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {
        main.post(object : Runnable {
            override fun run() {
                // A cached ad that arrives after the session finished is destroyed, not shown.
                if (session.state == AdSession.State.FINISHED) {
                    // runCatching keeps a failing destroy from throwing on the main thread.
                    runCatching { ad?.mediationManager?.destroy() }
                    return
                }
                awaitVideoShowFullscreen(session, fullscreen, trace, activity, canPresent,
                    lifecycle, continuation, reward, observer, main, ad)
            }
        })
    }
}
