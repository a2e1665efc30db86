/*
 * Checks that waiting for a rewarded video gives up when the ad loader never answers. A TTAdNative
 * whose load methods all do nothing goes to awaitVideo with a 3_000 budget. The test expects
 * FAILED and a last telemetry event that records the failure with its code.
 */
package com.galtedex.app

import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class GromoreVideoAdsTest {
    private val activity = AdsTesting.foregroundActivity()

    @After fun end() = AdsTesting.finish()

    /** An ad that never loads fails when its budget runs out. */
    @Test fun loadTimeoutFails() {
        AdsTesting.prepare(activity, consent = true)
        // Each load method returns without touching its listener, so no success or error callback
        // ever arrives and only the time budget can end the wait.
        val silent = object : TTAdNative {
            override fun loadSplashAd(slot: AdSlot, listener: TTAdNative.CSJSplashAdListener, timeout: Int) = Unit
            override fun loadRewardVideoAd(slot: AdSlot, listener: TTAdNative.RewardVideoAdListener) = Unit
            override fun loadFullScreenVideoAd(slot: AdSlot, listener: TTAdNative.FullScreenVideoAdListener) = Unit
            override fun loadFeedAd(slot: AdSlot, listener: TTAdNative.FeedAdListener) = Unit
            override fun loadDrawFeedAd(slot: AdSlot, listener: TTAdNative.DrawFeedAdListener) = Unit
            override fun loadBannerExpressAd(slot: AdSlot, listener: TTAdNative.NativeExpressAdListener) = Unit
        }
        val trace = AdTelemetry.Attempt(activity, AdFormat.REWARD)
        // awaitVideo runs through AdsTesting.onMain with 3_000 as its budget; the last lambda
        // hands it the silent loader in place of a real one.
        assertEquals(VideoAdResult.FAILED, AdsTesting.onMain { awaitVideo(activity, "889100004", AdFormat.REWARD, trace, 3_000, { silent }) })
        assertTrue(AdTelemetry.events.value.last().contains("failed · -1003"))
    }
}
