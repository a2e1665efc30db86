/*
 * Shows one interstitial, fullscreen or reward video ad, returning SKIPPED, FAILED or CANCELLED
 * when a check fails and otherwise whatever awaitVideo returns. The shared GromoreVideoAds.busy
 * flag is set before any setup and cleared in finally, so a second call made meanwhile is skipped.
 */
package com.galtedex.app

import android.app.Activity
import android.os.SystemClock

internal suspend fun showGromoreVideo(
    format: AdFormat,
    stillRelevant: () -> Boolean,
    automatic: Boolean,
    activity: Activity,
): VideoAdResult {
    require(format in setOf(AdFormat.INTERSTITIAL, AdFormat.FULLSCREEN, AdFormat.REWARD))
    // Reward videos are still offered while AdBenefits is active, and automatic requests also wait
    // until content ads are ready.
    if (!stillRelevant() || automatic && !YueAds.contentAdsReady.value ||
        GromoreVideoAds.busy || !YueAds.allowed(activity) ||
        !AdIdentifiers.isForeground() || activity.isFinishing || activity.isDestroyed ||
        format != AdFormat.REWARD && AdBenefits.active(activity)
    ) { return VideoAdResult.SKIPPED }
    GromoreVideoAds.busy = true
    try {
        val reserved = SystemClock.elapsedRealtime()
        val configuration = AdConfiguration.resolve(activity)
        // Only automatic fullscreen shows consume the frequency limit, and only once the
        // configuration supports the format.
        if (!configuration.supports(format) || automatic && format == AdFormat.FULLSCREEN &&
            !GromoreVideoAds.frequency.acquire(reserved)
        ) return VideoAdResult.SKIPPED
        val attempt = AdTelemetry.Attempt(activity.applicationContext, format)
        if (!YueAds.ensure(activity, 6_000, attempt)) return VideoAdResult.FAILED
        // Foreground and permission are checked again because they may have changed while ensure
        // ran.
        if (!AdIdentifiers.isForeground() || !YueAds.allowed(activity)) return VideoAdResult.CANCELLED
        val budget = SplashTiming.remaining(reserved, SystemClock.elapsedRealtime())
        if (budget == 0L) return VideoAdResult.FAILED
        val placement = configuration.placement(format)
        // Relevance is rechecked at presentation time, and automatic interstitials also need the
        // catalog to be visible.
        val relevant = {
            stillRelevant() && (!automatic || format != AdFormat.INTERSTITIAL || YueAds.catalogVisible.value)
        }
        return awaitVideo(activity, placement, format, attempt, budget, canPresent = relevant)
    } finally {
        GromoreVideoAds.busy = false
    }
}
