/*
 * Adapts the SDK's reward video callbacks onto the main-thread handler, sharing one session,
 * continuation and set of Ref boxes across every action it creates. Errors and the argument-less
 * cached signal go through awaitVideoEvent, while the loaded ad and the ad-carrying cached
 * callback are posted directly as tasks that check the session state themselves. Unlike the
 * fullscreen listener, the ad-carrying cached variant here also leads to awaitVideoShowReward, so
 * either cached callback can start showing.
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

class AwaitVideoRewardListener internal constructor(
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
    private val rewarded: Ref.BooleanRef,
) : TTAdNative.RewardVideoAdListener {
    override fun onError(code: Int, message: String?) {
        awaitVideoEvent(main, session, continuation, AwaitVideoRewardErrorAction(code, session, trace, continuation, reward, fullscreen, observer, lifecycle, main))
    }

    override fun onRewardVideoAdLoad(value: TTRewardVideoAd?) {
        // Posting keeps the store into reward on the main thread, in order with the other work
        // posted to the same handler.
        main.post(AwaitVideoRewardLoadedTask(session, this, reward, value, trace))
    }

    override fun onRewardVideoCached() {
        awaitVideoEvent(main, session, continuation, AwaitVideoRewardCachedAction(reward, session, trace, activity, canPresent, lifecycle, continuation, fullscreen, observer, main, rewarded))
    }

    override fun onRewardVideoCached(value: TTRewardVideoAd?) {
        // The listener passes itself and all shared state so that the task can act on the ad
        // without reading reward.
        main.post(AwaitVideoRewardCachedTask(session, this, value, reward, trace, activity, canPresent, lifecycle, continuation, fullscreen, observer, main, rewarded))
    }

}
