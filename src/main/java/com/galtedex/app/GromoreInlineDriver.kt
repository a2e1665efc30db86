package com.galtedex.app

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTDrawFeedAd
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

/**
 * Loads one inline ad (banner, feed or draw) into host. Template ads render through the SDK and
 * are scaled to the host's width; self-rendered feed ads are built by GromoreNativeView. SDK
 * callbacks reach the driver through event(), on the main looper, and stop once it has ended.
 * Showing moves the session to PRESENTING, so the SDK's show callback can count the impression.
 */
internal class GromoreInlineDriver(
    val activity: Activity,
    val format: AdFormat,
    private val placement: String,
    val host: FrameLayout,
    private val onVisible: () -> Unit,
    private val onRemove: () -> Unit,
    private val loaderFactory: () -> TTAdNative = { TTAdSdk.getAdManager().createAdNative(activity) },
) {
    val trace = AdTelemetry.Attempt(activity.applicationContext, format)
    val session = AdSession()
    /** The rendered template's size in px; 0 until a template reports it. */
    var templateWidth = 0
    var templateHeight = 0
    private val main = Handler(Looper.getMainLooper())
    private var feed: TTFeedAd? = null
    private var express: TTNativeExpressAd? = null
    private var native: GromoreNativeView? = null

    fun event(action: () -> Unit) {
        main.post { if (session.state != AdSession.State.FINISHED) action() }
    }

    fun load() {
        val density = activity.resources.displayMetrics.density
        // Express size is in dp and image size in px; the media is 16:9 of the host's width.
        val slot = AdSlot.Builder().setCodeId(placement)
            .setExpressViewAcceptedSize(host.width / density, if (format == AdFormat.DRAW) 460f else 0f)
            .setImageAcceptedSize(host.width, InlineAdLayout.mediaHeight(host.width)).build()
        trace.emit("request")
        try {
            val loader = loaderFactory()
            when (format) {
                AdFormat.BANNER -> loader.loadBannerExpressAd(slot, object : TTAdNative.NativeExpressAdListener {
                    override fun onError(code: Int, message: String?) = event { fail(code) }
                    override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>?) = event { showExpress(ads?.firstOrNull()) }
                })
                AdFormat.DRAW -> loader.loadDrawFeedAd(slot, object : TTAdNative.DrawFeedAdListener {
                    override fun onError(code: Int, message: String?) = event { fail(code) }
                    override fun onDrawFeedAdLoad(ads: List<TTDrawFeedAd>?) = event { showFeed(ads?.firstOrNull()) }
                })
                else -> loader.loadFeedAd(slot, object : TTAdNative.FeedAdListener {
                    override fun onError(code: Int, message: String?) = event { fail(code) }
                    override fun onFeedAdLoad(ads: List<TTFeedAd>?) = event { showFeed(ads?.firstOrNull()) }
                })
            }
        } catch (_: LinkageError) {
            fail(-1001)
        } catch (_: Exception) {
            fail(-1)
        }
    }

    private fun showExpress(ad: TTNativeExpressAd?) {
        if (ad == null) return fail(-1005)
        express = ad
        trace.emit("load_success")
        ad.setExpressInteractionListener(InlineExpressAdListener(this))
        attach(ad.expressAdView)
        ad.render()
    }

    private fun showFeed(ad: TTFeedAd?) {
        if (ad == null) return fail(-1005)
        feed = ad
        trace.emit("load_success")
        if (ad.mediationManager?.isExpress == true) {
            // A template: InlineFeedRenderListener attaches it once rendered, if it fits.
            ad.setExpressRenderListener(InlineFeedRenderListener(this, ad))
            ad.render()
        } else {
            val view = GromoreNativeView(activity, ad, format == AdFormat.DRAW, InlineNativeInteractionListener(this))
            native = view
            // A download ad without its disclosure is refused by bind.
            runCatching { view.bind { attach(view.root) } }.onFailure { fail(-1006) }
        }
    }

    /** Puts the ad's view in the host and shows it; consent or foreground lost meanwhile removes it. */
    fun attach(view: View?) {
        if (view == null) return fail(-1)
        if (session.state != AdSession.State.LOADING) return
        if (!session.present(AdIdentifiers.isForeground(), YueAds.allowed(activity))) {
            release()
            onRemove()
            return
        }
        (view.parent as? ViewGroup)?.removeView(view)
        host.removeAllViews()
        val height = if (format == AdFormat.DRAW) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        host.addView(if (templateWidth > 0) FullWidthAdLayout(activity, view, templateWidth, templateHeight) else view,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height))
        trace.emit("show")
        onVisible()
    }

    /** Ends the ad with an SDK or layout error code and removes it from the page. */
    fun fail(code: Int) {
        if (!session.finish()) return
        trace.emit("fail", code)
        release()
        onRemove()
    }

    /** A paused ad stays in place but is not shown. */
    fun pause() {
        host.visibility = View.INVISIBLE
    }

    fun resume() {
        host.visibility = View.VISIBLE
    }

    fun destroy() {
        session.finish()
        release()
    }

    private fun release() {
        main.removeCallbacksAndMessages(null)
        native?.destroy()
        native = null
        runCatching { feed?.mediationManager?.destroy() }
        feed = null
        runCatching { express?.destroy() }
        express = null
        host.removeAllViews()
    }
}
