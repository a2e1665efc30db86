package com.galtedex.app

import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

    /** Watching a reward video to its close grants 30 minutes without ads; another right after is held back. */
    @Test fun rewardGrantsAdFreePeriod() {
        AdsTesting.prepare(activity, consent = true)
        assertFalse(AdBenefits.active(activity))
        @Suppress("DeferredResultUnused")
        val result = CoroutineScope(Dispatchers.Main).async { GromoreVideoAds.show(activity, AdFormat.REWARD, false) }
        val root = activity.window.decorView
        assertTrue(AdsTesting.until { AdsTesting.findByDescription(root, "关闭广告") != null })
        AdsTesting.findByDescription(root, "关闭广告")!!.performClick()
        assertTrue(AdsTesting.until { result.isCompleted })
        @Suppress("OPT_IN_USAGE") assertEquals(VideoAdResult.REWARDED, result.getCompleted())
        assertTrue(AdBenefits.active(activity))
        assertEquals(VideoAdResult.THROTTLED, AdsTesting.onMain { GromoreVideoAds.show(activity, AdFormat.REWARD, false) })
    }

    /** An ad that never loads fails when its budget runs out. */
    @Test fun loadTimeoutFails() {
        AdsTesting.prepare(activity, consent = true)
        val silent = object : TTAdNative {
            override fun loadSplashAd(slot: AdSlot, listener: TTAdNative.CSJSplashAdListener, timeout: Int) = Unit
            override fun loadRewardVideoAd(slot: AdSlot, listener: TTAdNative.RewardVideoAdListener) = Unit
            override fun loadFullScreenVideoAd(slot: AdSlot, listener: TTAdNative.FullScreenVideoAdListener) = Unit
            override fun loadFeedAd(slot: AdSlot, listener: TTAdNative.FeedAdListener) = Unit
            override fun loadDrawFeedAd(slot: AdSlot, listener: TTAdNative.DrawFeedAdListener) = Unit
            override fun loadBannerExpressAd(slot: AdSlot, listener: TTAdNative.NativeExpressAdListener) = Unit
        }
        val trace = AdTelemetry.Attempt(activity, AdFormat.REWARD)
        assertEquals(VideoAdResult.FAILED, AdsTesting.onMain { awaitVideo(activity, "889100004", AdFormat.REWARD, trace, 3_000, { silent }) })
        assertTrue(AdTelemetry.events.value.last().contains("failed · -1003"))
    }
}
