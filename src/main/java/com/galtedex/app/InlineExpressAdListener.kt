/*
 * Forwards express ad callbacks to GromoreInlineDriver, running each inside driver.event: a render
 * failure fails the driver with the SDK code, clicks are traced, and an impression is traced only
 * when session.impression() returns true; render success does nothing.
 */
package com.galtedex.app

import android.view.View
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

class InlineExpressAdListener internal constructor(private val driver: GromoreInlineDriver) :
    TTNativeExpressAd.ExpressAdInteractionListener {
    override fun onRenderSuccess(view: View, width: Float, height: Float) = Unit

    override fun onRenderFail(view: View, message: String, code: Int) {
        driver.event { driver.fail(code) }
    }

    override fun onAdClicked(view: View, type: Int) {
        driver.event { driver.trace.emit("click") }
    }

    override fun onAdShow(view: View, type: Int) {
        driver.event {
            if (driver.session.impression()) driver.trace.emit("impression")
        }
    }
}
