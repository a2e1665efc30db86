/*
 * Relays native ad callbacks into GromoreInlineDriver through driver.event: both click callbacks
 * emit the same click trace, and a show emits an impression only when session.impression() returns
 * true.
 */
package com.galtedex.app

import android.view.View
import com.bytedance.sdk.openadsdk.TTNativeAd

class InlineNativeInteractionListener internal constructor(private val driver: GromoreInlineDriver) :
    TTNativeAd.AdInteractionListener {
    override fun onAdClicked(view: View, nativeAd: TTNativeAd) {
        driver.event { driver.trace.emit("click") }
    }

    override fun onAdCreativeClick(view: View, nativeAd: TTNativeAd) {
        driver.event { driver.trace.emit("click") }
    }

    override fun onAdShow(nativeAd: TTNativeAd) {
        driver.event {
            if (driver.session.impression()) driver.trace.emit("impression")
        }
    }
}
