/*
 * Adapts the SDK's fullscreen video callbacks onto the main-thread handler. Errors and the
 * argument-less cached signal reach awaitVideoEvent as deferred actions, while a loaded ad is
 * posted as a task that records it in the shared fullscreen box. Every callback builds a fresh
 * action or task that captures the same session, trace, continuation and Ref boxes, so all paths
 * read and write one shared attempt state.
 */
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

internal class AwaitVideoFullscreenListener(
    private val session: AdSession,
    private val trace: AdTelemetry.Attempt,
    private val continuation: CancellableContinuation<VideoAdResult>,
    private val reward: Ref.ObjectRef<TTRewardVideoAd?>,
    private val fullscreen: Ref.ObjectRef<TTFullScreenVideoAd?>,
    private val observer: Ref.ObjectRef<LifecycleEventObserver?>,
    private val lifecycle: Lifecycle,
    private val main: Handler,
    private val activity: Activity,
    private val canPresent: () -> Boolean,
) : TTAdNative.FullScreenVideoAdListener {
    override fun onError(code: Int, message: String?) {
        awaitVideoEvent(main, session, continuation, AwaitVideoFullscreenErrorAction(code, session, trace, continuation, reward, fullscreen, observer, lifecycle, main))
    }

    override fun onFullScreenVideoAdLoad(value: TTFullScreenVideoAd?) {
        // This is posted straight to main rather than through awaitVideoEvent, so the task checks
        // the session state itself before it keeps or destroys the ad.
        main.post(AwaitVideoFullscreenLoadedTask(session, this, fullscreen, value, trace))
    }

    override fun onFullScreenVideoCached() {
        awaitVideoEvent(main, session, continuation, AwaitVideoFullscreenCachedAction(fullscreen, session, trace, activity, canPresent, lifecycle, continuation, reward, observer, main))
    }

    /**
     * The ad-carrying variant is ignored; the argument-less cached callback instead reads the ad
     * that the loaded task stored earlier.
     */
    override fun onFullScreenVideoCached(value: TTFullScreenVideoAd?) = Unit
}
