/*
 * Checks SplashAdScreen in a plain Application: the splash ad reaches a successful show, its view
 * appears in the window, and the skip button ends the splash and removes that view. AdsTesting
 * prepares a foreground activity with consent given and is finished after each test.
 */
package com.galtedex.app

import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SplashAdScreenTest {
    /**
     * Runs after each test, whether it passed or failed.
     */
    @After fun end() = AdsTesting.finish()

    /** At start the splash ad shows in its screen, and skipping it ends the splash. */
    @Test fun splashShowsThenFinishes() {
        val activity = AdsTesting.foregroundActivity()
        AdsTesting.prepare(activity, consent = true)
        // Because splash is Compose state, the finish callback setting it false drops
        // SplashAdScreen from the composition.
        var splash by mutableStateOf(true)
        activity.setContent { if (splash) SplashAdScreen { splash = false } }
        val root = activity.window.decorView
        // AdsTesting.until returns whether the condition was met, so a timeout shows up as an
        // assertion failure.
        assertTrue(AdsTesting.until { YueAds.lastResult.value.endsWith("广告展示成功") })
        assertTrue(AdsTesting.findByText(root, "开屏示例") != null)
        AdsTesting.findByDescription(root, "跳过广告")!!.performClick()
        assertTrue(AdsTesting.until { !splash })
        assertTrue(YueAds.lastResult.value.endsWith("广告已跳过"))
        // After the skip, the sample ad view is gone from the decor view.
        assertEquals(null, AdsTesting.findByText(root, "开屏示例"))
    }
}
