/*
 * Checks that YueAds.ensure, run on the main thread, reports false while consent is undecided
 * (null) and after a refusal, and true only after ads are allowed, at which point the status text
 * reports success.
 */
package com.galtedex.app

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class YueAdsTest {
    @After fun end() = AdsTesting.finish()

    /** The ad SDK starts only after the user allows ads, and only in the foreground. */
    @Test fun sdkStartWaitsForConsent() {
        val activity = AdsTesting.foregroundActivity()
        AdsTesting.prepare(activity, consent = null)
        assertFalse(AdsTesting.onMain { YueAds.ensure(activity) })
        // A refusal through decide must keep ensure false, just like no decision at all.
        YueAds.decide(activity, false)
        assertFalse(AdsTesting.onMain { YueAds.ensure(activity) })
        YueAds.decide(activity, true)
        assertTrue(AdsTesting.onMain { YueAds.ensure(activity) })
        assertTrue(YueAds.status.value.contains("成功"))
    }
}
