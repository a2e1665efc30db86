/*
 * Handles render and interaction callbacks for a mediated feed ad, each run through driver.event.
 * On render success it stores the template size in pixels, fails FEED templates that would be too
 * tall once scaled to the host width, and otherwise attaches the ad view; failures, clicks and
 * impressions are handled as in the other inline listeners.
 */
package com.galtedex.app

import android.view.View
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener

class InlineFeedRenderListener internal constructor(
    private val driver: GromoreInlineDriver,
    private val ad: TTFeedAd
) : MediationExpressRenderListener {
    override fun onRenderSuccess(view: View, width: Float, height: Float, self: Boolean) {
        driver.event {
            val density = driver.activity.resources.displayMetrics.density
            // Uses the ad's own size when positive, else treats the callback size as dp and scales
            // by density, e.g. 320 at density 2.0 gives 640.
            driver.templateWidth = ad.adViewWidth?.takeIf { it > 0 } ?: (width * density).toInt()
            driver.templateHeight = ad.adViewHeight?.takeIf { it > 0 } ?: (height * density).toInt()
            // Feed templates scaled to the host width must still fit the layout
            val tooTall = driver.format == AdFormat.FEED &&
                width > 0f && height > 0f &&
                !InlineAdLayout.fitsTemplate(
                    driver.host.width,
                    (height * driver.host.width / width).toInt(),
                    driver.activity.resources.displayMetrics.density
                )
            // Example: a 300 by 250 template in a 900 px host scales to 750 px tall, which
            // fitsTemplate must accept or the driver fails with -1007.
            if (tooTall) {
                driver.fail(-1007)
            } else {
                driver.trace.emit("render_success")
                driver.attach(ad.adView)
            }
        }
    }

    override fun onRenderFail(view: View, message: String, code: Int) {
        driver.event { driver.fail(code) }
    }

    override fun onAdClick() {
        driver.event { driver.trace.emit("click") }
    }

    override fun onAdShow() {
        driver.event {
            if (driver.session.impression()) driver.trace.emit("impression")
        }
    }
}
