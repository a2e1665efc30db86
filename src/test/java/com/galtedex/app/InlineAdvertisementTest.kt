/*
 * Renders a forced feed ad slot with Compose, then waits until the sample ad card's text is shown
 * on screen and a feed impression event has been logged to telemetry.
 */
package com.galtedex.app

import androidx.activity.compose.setContent
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class InlineAdvertisementTest {
    @After fun end() = AdsTesting.finish()

    /** A feed ad slot loads the ad and shows its card in the page. */
    @Test fun feedAdShows() {
        val activity = AdsTesting.foregroundActivity()
        AdsTesting.prepare(activity, consent = true)
        activity.setContent { InlineAdvertisement(AdFormat.FEED, force = true) }
        val root = activity.window.decorView
        // Polled with AdsTesting.until because the ad arrives after composition; isShown is true
        // only if the view and all its ancestors are visible.
        assertTrue(AdsTesting.until { AdsTesting.findByText(root, "示例信息流广告")?.isShown == true })
        assertTrue(AdsTesting.until { AdTelemetry.events.value.any { it.startsWith("信息流 · impression") } })
    }
}
