package com.galtedex.app

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Loads one reward or full-screen video and shows it once cached, through the AwaitVideo* listeners
 * and the Reward and Fullscreen actions. The budget covers loading only; a loading timeout fails with
 * -1003. The activity must be a LifecycleOwner.
 */
internal suspend fun awaitVideo(
    activity: Activity,
    placement: String,
    format: AdFormat,
    trace: AdTelemetry.Attempt,
    budget: Long,
    loaderFactory: () -> TTAdNative = { TTAdSdk.getAdManager().createAdNative(activity) },
    canPresent: () -> Boolean = { true },
): VideoAdResult = suspendCancellableCoroutine { continuation ->
    val main = Handler(Looper.getMainLooper())
    val session = AdSession()
    val lifecycle = (activity as LifecycleOwner).lifecycle
    val reward = Ref.ObjectRef<TTRewardVideoAd?>()
    val fullscreen = Ref.ObjectRef<TTFullScreenVideoAd?>()
    val observer = Ref.ObjectRef<LifecycleEventObserver?>()
    val rewarded = Ref.BooleanRef()
    fun finish(result: VideoAdResult, code: Int = 0) =
        awaitVideoFinish(session, trace, continuation, reward, fullscreen, observer, lifecycle, main, result, code)
    // Leaving the screen while loading, or destroying it at any time, cancels the attempt.
    observer.element = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY || event == Lifecycle.Event.ON_STOP && session.state == AdSession.State.LOADING) {
            finish(VideoAdResult.CANCELLED)
        }
    }.also(lifecycle::addObserver)
    continuation.invokeOnCancellation { main.post { finish(VideoAdResult.CANCELLED) } }
    main.postDelayed(AwaitVideoTimeout(session, trace, continuation, reward, fullscreen, observer, lifecycle, main), budget)
    val slot = AdSlot.Builder().setCodeId(placement).setOrientation(1).build()
    trace.emit("request")
    try {
        val loader = loaderFactory()
        if (format == AdFormat.REWARD) {
            loader.loadRewardVideoAd(slot, AwaitVideoRewardListener(session, trace, continuation, reward, fullscreen, observer, lifecycle, main, activity, canPresent, rewarded))
        } else {
            loader.loadFullScreenVideoAd(slot, VideoAdListener(session, trace, continuation, reward, fullscreen, observer, lifecycle, main, activity, canPresent))
        }
    } catch (_: LinkageError) {
        finish(VideoAdResult.FAILED, -1001)
    } catch (_: Exception) {
        finish(VideoAdResult.FAILED, -1)
    }
}

/**
 * Ends the attempt once: traces the result, releases both ads and the lifecycle observer, drops
 * this attempt's pending posts and resumes the caller while it still waits.
 */
internal fun awaitVideoFinish(
    session: AdSession,
    trace: AdTelemetry.Attempt,
    continuation: CancellableContinuation<VideoAdResult>,
    reward: Ref.ObjectRef<TTRewardVideoAd?>,
    fullscreen: Ref.ObjectRef<TTFullScreenVideoAd?>,
    observer: Ref.ObjectRef<LifecycleEventObserver?>,
    lifecycle: Lifecycle,
    main: Handler,
    result: VideoAdResult,
    code: Int = 0,
) {
    if (!session.finish()) return
    trace.emit(result.name.lowercase(Locale.ROOT), code)
    runCatching { reward.element?.mediationManager?.destroy() }
    reward.element = null
    runCatching { fullscreen.element?.mediationManager?.destroy() }
    fullscreen.element = null
    observer.element?.let(lifecycle::removeObserver)
    observer.element = null
    main.removeCallbacksAndMessages(null)
    if (continuation.isActive) continuation.resume(result)
}

/** Runs an SDK callback's work on main, dropped once the attempt is over. */
internal fun awaitVideoEvent(
    main: Handler,
    session: AdSession,
    continuation: CancellableContinuation<VideoAdResult>,
    action: () -> Unit,
) {
    main.post { if (session.state != AdSession.State.FINISHED && continuation.isActive) action() }
}

/**
 * Shows a cached reward video if the attempt is still loading. The caller's check, a resumed and
 * live activity and ad consent are all needed; otherwise the attempt ends as CANCELLED.
 */
internal fun awaitVideoShowReward(
    session: AdSession,
    reward: Ref.ObjectRef<TTRewardVideoAd?>,
    trace: AdTelemetry.Attempt,
    activity: Activity,
    canPresent: () -> Boolean,
    lifecycle: Lifecycle,
    continuation: CancellableContinuation<VideoAdResult>,
    fullscreen: Ref.ObjectRef<TTFullScreenVideoAd?>,
    observer: Ref.ObjectRef<LifecycleEventObserver?>,
    main: Handler,
    rewarded: Ref.BooleanRef,
    ad: TTRewardVideoAd?,
) {
    if (ad == null || !awaitVideoPresent(session, trace, activity, canPresent, lifecycle, continuation, reward, fullscreen, observer, main)) return
    reward.element = ad
    fun event(action: () -> Unit) = awaitVideoEvent(main, session, continuation, action)
    ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
        override fun onAdShow() = event(RewardShowAction(session, trace))
        override fun onAdVideoBarClick() = event(RewardBarClickAction(trace))
        override fun onAdClose() = event(RewardCloseAction(rewarded, session, trace, continuation, reward, fullscreen, observer, lifecycle, main))
        override fun onVideoComplete() = event(RewardCompleteAction(trace))
        override fun onVideoError() = event(RewardErrorAction(session, trace, continuation, reward, fullscreen, observer, lifecycle, main))
        override fun onRewardArrived(valid: Boolean, type: Int, extra: Bundle?) = event(RewardArrivedAction(activity, session, valid, rewarded, trace))
        // The reward is taken from onRewardArrived alone.
        override fun onRewardVerify(valid: Boolean, amount: Int, name: String?, code: Int, message: String?) = Unit
        override fun onSkippedVideo() = event(RewardSkipAction(trace))
    })
    trace.emit("show_request")
    try {
        ad.showRewardVideoAd(activity)
    } catch (_: Exception) {
        awaitVideoFinish(session, trace, continuation, reward, fullscreen, observer, lifecycle, main, VideoAdResult.FAILED, -1)
    }
}

/** The full-screen counterpart of awaitVideoShowReward; full-screen ads carry no reward. */
internal fun awaitVideoShowFullscreen(
    session: AdSession,
    fullscreen: Ref.ObjectRef<TTFullScreenVideoAd?>,
    trace: AdTelemetry.Attempt,
    activity: Activity,
    canPresent: () -> Boolean,
    lifecycle: Lifecycle,
    continuation: CancellableContinuation<VideoAdResult>,
    reward: Ref.ObjectRef<TTRewardVideoAd?>,
    observer: Ref.ObjectRef<LifecycleEventObserver?>,
    main: Handler,
    ad: TTFullScreenVideoAd?,
) {
    if (ad == null || !awaitVideoPresent(session, trace, activity, canPresent, lifecycle, continuation, reward, fullscreen, observer, main)) return
    fullscreen.element = ad
    fun event(action: () -> Unit) = awaitVideoEvent(main, session, continuation, action)
    ad.setFullScreenVideoAdInteractionListener(object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
        override fun onAdShow() = event(FullscreenShowAction(session, trace))
        override fun onAdVideoBarClick() = event(FullscreenBarClickAction(trace))
        override fun onAdClose() = event(FullscreenCloseAction(session, trace, continuation, reward, fullscreen, observer, lifecycle, main))
        override fun onVideoComplete() = event(FullscreenCompleteAction(trace))
        override fun onSkippedVideo() = event(FullscreenSkipAction(trace))
    })
    trace.emit("show_request")
    try {
        ad.showFullScreenVideoAd(activity)
    } catch (_: Exception) {
        awaitVideoFinish(session, trace, continuation, reward, fullscreen, observer, lifecycle, main, VideoAdResult.FAILED, -1)
    }
}

/** Moves a loading attempt to presenting; a second cached callback, or a refused show, stops here. */
private fun awaitVideoPresent(
    session: AdSession,
    trace: AdTelemetry.Attempt,
    activity: Activity,
    canPresent: () -> Boolean,
    lifecycle: Lifecycle,
    continuation: CancellableContinuation<VideoAdResult>,
    reward: Ref.ObjectRef<TTRewardVideoAd?>,
    fullscreen: Ref.ObjectRef<TTFullScreenVideoAd?>,
    observer: Ref.ObjectRef<LifecycleEventObserver?>,
    main: Handler,
): Boolean {
    if (session.state != AdSession.State.LOADING) return false
    val foreground = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !activity.isFinishing && !activity.isDestroyed
    val consent = canPresent() && YueAds.allowed(activity)
    if (!foreground || !consent) {
        awaitVideoFinish(session, trace, continuation, reward, fullscreen, observer, lifecycle, main, VideoAdResult.CANCELLED)
        return false
    }
    return session.present(foreground, consent)
}
