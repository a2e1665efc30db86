/*
 * Runs on the main handler once the SDK delivers a reward ad, and by session state stores it for
 * later use, ignores it or destroys it.
 */
package com.galtedex.app

import com.bytedance.sdk.openadsdk.TTRewardVideoAd

import kotlin.jvm.internal.Ref

internal class AwaitVideoRewardLoadedTask(
    private val session: AdSession,
    private val listener: AwaitVideoRewardListener,
    private val reward: Ref.ObjectRef<TTRewardVideoAd?>,
    private val value: TTRewardVideoAd?,
    private val trace: AdTelemetry.Attempt,
) : Runnable {
    override fun run() {
        if (session.state == AdSession.State.FINISHED) {
            runCatching { value?.mediationManager?.destroy() }
            return
        }
        // The ad is stored and logged only in LOADING; in any other live state, an instance other
        // than the one already in reward is destroyed and the tracked one is kept.
        if (session.state == AdSession.State.LOADING) {
            reward.element = value
            trace.emit("load_success")
        } else if (value !== reward.element) {
            // A stale ad that is no longer tracked gets released.
            runCatching { value?.mediationManager?.destroy() }
        }
    }
}
