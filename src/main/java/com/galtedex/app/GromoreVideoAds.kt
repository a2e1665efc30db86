/*
 * Shows one rewarded or full-screen video ad through the TTAdSdk mediation SDK and turns its
 * callbacks into a single VideoAdResult for a suspending caller. show runs on the main thread and
 * checks the busy flag, YueAds.allowed, the caller's relevance test and a frequency cap, in that
 * order, before any attempt. It records a frequency hit only for ads that were shown and reports
 * the outcome to AdTelemetry. awaitVideo wraps one load-and-show in a cancellable coroutine, where
 * lifecycle events, a timeout post, cancellation and ad callbacks all end in one finish step
 * guarded by an AdSession.
 */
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object GromoreVideoAds {
    /**
     * show only reads this flag: while it is true, every call returns DISCARDED before any load.
     */
    internal var busy = false
    /**
     * Shared cap, checked before loading and recorded only after REWARDED or CLOSED, so timeouts,
     * failures and cancellations never count against it.
     */
    internal val frequency = AdFrequency()

    suspend fun show(
        activity: Activity,
        format: AdFormat,
        automatic: Boolean = true,
        stillRelevant: () -> Boolean = { true },
    ): VideoAdResult {
        // Main.immediate skips the re-dispatch when the caller is already on the main thread;
        // callers on other threads are moved there.
        return withContext(Dispatchers.Main.immediate) {
            val scenario = if (format == AdFormat.REWARD) AdPolicy.Scenario.REWARD_VIDEO else AdPolicy.Scenario.FULLSCREEN_VIDEO
            val trace = AdTelemetry.begin(activity, AdSdk.gromore, scenario, automatic)
            trace.emit("canonical_entry")
            // Early exits complete the trace themselves, with their own code, before returning.
            if (busy || !YueAds.allowed(activity)) return@withContext VideoAdResult.DISCARDED.also {
                trace.emit("discarded", -4098); AdTelemetry.completed(trace, it)
            }
            // The relevance test runs after the busy and permission checks, so the trace gets the
            // code plus the result name, "discarded".
            if (!stillRelevant()) return@withContext VideoAdResult.DISCARDED.also {
                trace.emit("discarded", -4097)
                trace.emit(it.name.lowercase(Locale.ROOT))
                AdTelemetry.completed(trace, it)
            }
            // A capped call emits "throttled" twice: once as the event and once as the lowercased
            // result name.
            if (!frequency.allow(activity, AdSdk.gromore, format)) return@withContext VideoAdResult.THROTTLED.also {
                trace.emit("throttled"); trace.emit(it.name.lowercase(Locale.ROOT)); AdTelemetry.completed(trace, it)
            }
            val first = showGromoreVideo(format, stillRelevant, automatic, activity)
            // Only NO_FILL and TIMEOUT move on to a second try of the configured slot, so the longest
            // wait is two budgets. CANCELLED, FAILED and shown results are returned without a retry.
            val result = if (first == VideoAdResult.NO_FILL || first == VideoAdResult.TIMEOUT)
                showGromoreVideo(format, stillRelevant, automatic, activity)
            else first
            if (result == VideoAdResult.REWARDED || result == VideoAdResult.CLOSED) {
                frequency.record(activity, AdSdk.gromore, format)
            }
            // A DISCARDED result from the attempts is not completed here, unlike the early
            // DISCARDED exits above.
            if (result != VideoAdResult.DISCARDED) AdTelemetry.completed(trace, result)
            result
        }
    }

    /**
     * Resumes the caller at most once, because finish checks both session.finish() and
     * continuation.isActive. budget is the timeout in milliseconds, and loaderFactory and
     * canPresent can be replaced by callers.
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
        val handler = Handler(Looper.getMainLooper())
        val session = AdSession()
        // The cast throws if the activity is not a LifecycleOwner, before any observer or timeout
        // is registered.
        val lifecycle = (activity as LifecycleOwner).lifecycle
        var reward: TTRewardVideoAd? = null
        var fullscreen: TTFullScreenVideoAd? = null
        var observer: LifecycleEventObserver? = null
        var rewarded = false

        // Destroys whichever ad was kept, ignoring any error, then removes the observer and every
        // pending post, including the timeout and queued callbacks.
        fun release() {
            runCatching { reward?.mediationManager?.destroy() }
            reward = null
            runCatching { fullscreen?.mediationManager?.destroy() }
            fullscreen = null
            observer?.let(lifecycle::removeObserver)
            handler.removeCallbacksAndMessages(null)
        }

        // When session.finish() returns false, nothing is emitted, released or resumed, so a
        // second finish from a late callback or timer is dropped.
        fun finish(result: VideoAdResult, code: Int = 0) {
            if (!session.finish()) return
            trace.emit(result.name.lowercase(Locale.ROOT), code)
            release()
            if (continuation.isActive) continuation.resume(result)
        }

        // Ad callbacks are re-posted to the main thread and dropped once the session is over.
        fun event(action: () -> Unit) {
            handler.post { if (session.state != AdSession.State.FINISHED && continuation.isActive) action() }
        }
        // ON_DESTROY always cancels, but ON_STOP cancels only while still loading; a stop after
        // presentation has begun is ignored.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY || (event == Lifecycle.Event.ON_STOP && session.state == AdSession.State.LOADING)) {
                finish(VideoAdResult.CANCELLED)
            }
        }
        lifecycle.addObserver(lifecycleObserver)
        observer = lifecycleObserver
        // The cancellation handler may run off the main thread, so finish is posted to the main
        // handler like every other path.
        continuation.invokeOnCancellation { handler.post { finish(VideoAdResult.CANCELLED) } }
        // The timeout only acts while loading; once the ad is presented there is no time limit,
        // and the code -32000 goes to the trace.
        handler.postDelayed({
            if (session.state == AdSession.State.LOADING) finish(VideoAdResult.TIMEOUT, -32000)
        }, budget)

        // Returns false without finishing if the session has already left LOADING. Otherwise it
        // cancels when the host is not resumed, is finishing or destroyed, or is not allowed.
        fun canShow(): Boolean {
            if (session.state != AdSession.State.LOADING) return false
            if (!canPresent() || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) || !YueAds.allowed(activity) ||
                activity.isFinishing || activity.isDestroyed) {
                finish(VideoAdResult.CANCELLED); return false
            }
            return session.present(foreground = true, consent = true)
        }

        val slot = AdSlot.Builder()
            .setCodeId(placement)
            .setOrientation(1) // vertical
            .build()
        trace.emit("request")
        try {
            // The loader is created inside the try, so a LinkageError while loading or linking SDK
            // classes ends as FAILED with -1001 instead of escaping.
            val adNative = loaderFactory()
            if (format == AdFormat.REWARD) {
                adNative.loadRewardVideoAd(slot, object : TTAdNative.RewardVideoAdListener {
                    // Load errors call finish directly, not through event, and finish's session
                    // check still drops an error that arrives late.
                    override fun onError(code: Int, message: String?) = finish(resultForError(code, message), code)
                    override fun onRewardVideoAdLoad(ad: TTRewardVideoAd?) {
                        // An ad that loads after timeout or cancellation, or that cannot be shown,
                        // is destroyed at once and never stored, so release does not see it.
                        if (ad == null || session.state != AdSession.State.LOADING || !canShow()) { runCatching { ad?.mediationManager?.destroy() }; return }
                        reward = ad
                        ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {
                            override fun onAdShow() = event { session.present(foreground = false, consent = true); trace.emit("show") }
                            override fun onAdVideoBarClick() = event { trace.emit("video_click") }
                            override fun onAdClose() = event {
                                // rewarded is set only by onRewardArrived, so closing before that
                                // callback gives CLOSED.
                                finish(if (rewarded) VideoAdResult.REWARDED else VideoAdResult.CLOSED)
                            }
                            override fun onVideoComplete() = event { trace.emit("video_complete") }
                            override fun onVideoError() = event { finish(VideoAdResult.FAILED, -9999) }
                            override fun onRewardArrived(valid: Boolean, type: Int, bundle: Bundle?) = event {
                                // A valid reward is dropped if the activity is already finishing.
                                rewarded = valid && !activity.isFinishing; session.impression(); trace.emit("reward_callback")
                            }
                            // Verification is ignored; the reward decision rests on
                            // onRewardArrived alone.
                            override fun onRewardVerify(valid: Boolean, amount: Int, name: String?, verifyCode: Int, info: String?) {}
                            override fun onSkippedVideo() = event { trace.emit("video_skipped") }
                        })
                        trace.emit("show_request")
                        try {
                            // A throw from show ends the attempt as FAILED with -1, and finish
                            // destroys the stored ad.
                            ad.showRewardVideoAd(activity)
                        } catch (_: Exception) {
                            finish(VideoAdResult.FAILED, -1)
                        }
                    }
                    override fun onRewardVideoCached() {}
                    override fun onRewardVideoCached(ad: TTRewardVideoAd?) {}
                })
            } else {
                adNative.loadFullScreenVideoAd(slot, object : TTAdNative.FullScreenVideoAdListener {
                    override fun onError(code: Int, message: String?) = finish(resultForError(code, message), code)
                    override fun onFullScreenVideoAdLoad(ad: TTFullScreenVideoAd?) {
                        if (ad == null || session.state != AdSession.State.LOADING || !canShow()) { runCatching { ad?.mediationManager?.destroy() }; return }
                        fullscreen = ad
                        ad.setFullScreenVideoAdInteractionListener(object : TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
                            // onAdShow moves the session to presentation with foreground false.
                            // The earlier canShow call used foreground true.
                            override fun onAdShow() = event { session.present(foreground = false, consent = true); trace.emit("show") }
                            override fun onAdVideoBarClick() = event { trace.emit("video_click") }
                            // A full-screen ad has no reward callback, so it only ever closes as
                            // CLOSED.
                            override fun onAdClose() = event { finish(VideoAdResult.CLOSED) }
                            override fun onVideoComplete() = event { trace.emit("video_complete") }
                            override fun onSkippedVideo() = event { trace.emit("video_skipped") }
                        })
                        trace.emit("show_request")
                        try {
                            ad.showFullScreenVideoAd(activity)
                        } catch (_: Exception) {
                            finish(VideoAdResult.FAILED, -1)
                        }
                    }
                    override fun onFullScreenVideoCached() {}
                    override fun onFullScreenVideoCached(ad: TTFullScreenVideoAd?) {}
                })
            }
        } catch (_: LinkageError) {
            finish(VideoAdResult.FAILED, -1001)
        } catch (_: Exception) {
            // Any other exception during setup or loading ends as FAILED with -1, and the observer
            // and timeout are released.
            finish(VideoAdResult.FAILED, -1)
        }
    }

    /** The SDK's no-fill code (20001) lets the caller try again; every other load error is a failure. */
    private fun resultForError(code: Int, message: String?): VideoAdResult =
        if (code == 20001) VideoAdResult.NO_FILL else VideoAdResult.FAILED
}
