/*
 * Defers the fullscreen ad's argument-less cached signal into a function that awaitVideoEvent can
 * run later, and forwards the whole attempt context to awaitVideoShowFullscreen.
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

internal class AwaitVideoFullscreenCachedAction(
    private val fullscreen: Ref.ObjectRef<TTFullScreenVideoAd?>,
    private val session: AdSession,
    private val trace: AdTelemetry.Attempt,
    private val activity: Activity,
    private val canPresent: () -> Boolean,
    private val lifecycle: Lifecycle,
    private val continuation: CancellableContinuation<VideoAdResult>,
    private val reward: Ref.ObjectRef<TTRewardVideoAd?>,
    private val observer: Ref.ObjectRef<LifecycleEventObserver?>,
    private val main: Handler,
) : () -> Unit {
    override fun invoke() {
        // fullscreen.element is read when invoke runs, not when the action is built, so an ad that
        // the loaded task stored after construction is the one passed; it can still be null if no
        // ad was stored.
        awaitVideoShowFullscreen(session, fullscreen, trace, activity, canPresent, lifecycle, continuation, reward, observer, main, fullscreen.element)
    }
}
