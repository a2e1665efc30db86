/*
 * Loads one splash ad sized to the host frame and, once it has rendered, attaches its view to a
 * container on request. Every SDK callback is re-posted to the main-looper handler before it reads
 * or changes the ad and the flags, and each event goes both to `trace` and to `listener`. The
 * expected order is `load`, then waiting for `listener.loaded`, then one `show`, then `destroy`.
 * After `destroy`, late callbacks only release ads and report nothing.
 */
package com.galtedex.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk

internal class GromoreSplashDriver(private val activity: Activity, private val placement: String, private val host: FrameLayout, internal val trace: AdTelemetry.Attempt, internal val listener: SplashDriver.Listener, private val loaderFactory: () -> TTAdNative = { TTAdSdk.getAdManager().createAdNative(activity) }) : SplashDriver {
    // `disposed` and `requested` only ever go from false to true, so destroy and show each take
    // effect once.
    internal val main = Handler(Looper.getMainLooper()); private var ad: CSJSplashAd? = null; internal var disposed = false; private var rendered = false; private var requested = false
    // Ready means not destroyed and a render that produced a view that is still present.
    override fun isReady() = !disposed && rendered && ad?.splashView != null
    // Release errors are swallowed so teardown paths never throw.
    private fun release(value: CSJSplashAd?) { runCatching { value?.mediationManager?.destroy() } }
    override fun load() {
        // The express size is in dp, so a 1080×1920 px host at density 3.0 asks for 360×640, while
        // the image size stays in pixels; the trailing 4_000 is the load timeout in milliseconds.
        require(placement.isNotBlank()); val density = activity.resources.displayMetrics.density
        // Callbacks arriving after disposal, or for an ad other than the rendered one, only release that ad.
        loaderFactory().loadSplashAd(AdSlot.Builder().setCodeId(placement).setExpressViewAcceptedSize(host.width / density, host.height / density).setImageAcceptedSize(host.width, host.height).build(), object : TTAdNative.CSJSplashAdListener {
            // Until a render succeeds, a successful load only records the ad and traces it.
            override fun onSplashLoadSuccess(value: CSJSplashAd?) { main.post { if (disposed) release(value) else if (!rendered) { ad = value; trace.emit("load_success") } else if (value !== ad) release(value) } }
            // The failed ad is released first, and a missing error code becomes -1.
            override fun onSplashRenderFail(value: CSJSplashAd?, error: CSJAdError?) { main.post { release(value); if (!disposed) { trace.emit("render_fail", error?.code ?: -1); listener.failed(error?.code ?: -1, false) } } }
            // The first render wins. Later renders of a different ad are released. The ad counts
            // as rendered, and the listener hears of it, only if it has a view; close type 1 maps to `true`.
            override fun onSplashRenderSuccess(value: CSJSplashAd?) { main.post { if (disposed) release(value) else if (rendered) { if (value !== ad) release(value) } else { ad = value; rendered = value?.splashView != null; value?.setSplashAdListener(object : CSJSplashAd.SplashAdListener { override fun onSplashAdShow(ad: CSJSplashAd?) { main.post { if (!disposed) { trace.emit("impression"); listener.presented() } } }; override fun onSplashAdClick(ad: CSJSplashAd?) { main.post { if (!disposed) { trace.emit("click"); listener.clicked() } } }; override fun onSplashAdClose(ad: CSJSplashAd?, closeType: Int) { main.post { if (!disposed) { trace.emit("close"); listener.closed(closeType == 1) } } } }); trace.emit("render_success"); if (rendered) listener.loaded() } } }
            // A load failure has no ad to release, so it only reports, using -1 when the error is
            // null.
            override fun onSplashLoadFail(error: CSJAdError?) { main.post { if (!disposed) { trace.emit("load_fail", error?.code ?: -1); listener.failed(error?.code ?: -1, false) } } }
        }, 4_000)
    }
    override fun show(host: FrameLayout) {
        // A second call, or a call before a view exists, throws; the `host` parameter shadows the
        // constructor's `host`.
        check(isReady() && !requested); requested = true; val view = requireNotNull(ad?.splashView)
        (view.parent as? ViewGroup)?.removeView(view); host.removeAllViews(); host.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }
    // Detaching the view before releasing the ad leaves no container holding a destroyed view.
    override fun destroy() { if (disposed) return; disposed = true; (ad?.splashView?.parent as? ViewGroup)?.removeView(ad?.splashView); release(ad); ad = null }
}
