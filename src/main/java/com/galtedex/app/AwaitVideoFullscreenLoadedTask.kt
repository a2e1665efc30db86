/*
 * Runs on the main handler after the SDK delivers a fullscreen ad, and uses the session state to
 * decide whether to keep the ad, ignore it or release it.
 */
package com.galtedex.app

import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd

import kotlin.jvm.internal.Ref

internal class AwaitVideoFullscreenLoadedTask(
    private val session: AdSession,
    private val listener: TTAdNative.FullScreenVideoAdListener,
    private val fullscreen: Ref.ObjectRef<TTFullScreenVideoAd?>,
    private val value: TTFullScreenVideoAd?,
    private val trace: AdTelemetry.Attempt,
) : Runnable {
    override fun run() {
        // A FINISHED session keeps nothing, so the ad's mediation manager is destroyed, and
        // runCatching swallows any exception the SDK throws.
        if (session.state == AdSession.State.FINISHED) {
            runCatching { value?.mediationManager?.destroy() }
            return
        }
        // The ad is stored and logged only in LOADING; in any other live state the instance
        // already held in fullscreen is left alone.
        if (session.state == AdSession.State.LOADING) {
            fullscreen.element = value
            trace.emit("load_success")
        } else if (value !== fullscreen.element) {
            // A stale ad that is no longer tracked gets released.
            runCatching { value?.mediationManager?.destroy() }
        }
    }
}
