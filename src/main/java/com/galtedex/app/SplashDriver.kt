/*
 * Defines a splash ad driver that loads, reports readiness, shows into a host layout and is
 * destroyed, with outcomes sent to Listener callbacks. create always builds a GromoreSplashDriver
 * from the config's splashId.
 */
package com.galtedex.app

import android.app.Activity
import android.widget.FrameLayout

internal interface SplashDriver {
    interface Listener {
        fun loaded()
        fun failed(code: Int, showing: Boolean)
        fun presented()
        fun clicked()
        fun closed(skipped: Boolean)
    }

    fun load()
    fun isReady(): Boolean
    fun show(host: FrameLayout)
    fun destroy()

    companion object {
        fun create(
            activity: Activity,
            config: SdkAdConfiguration,
            host: FrameLayout,
            trace: AdTelemetry.Attempt,
            listener: Listener,
        ): SplashDriver = GromoreSplashDriver(activity, config.splashId, host, trace, listener)
    }
}
