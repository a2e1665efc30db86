/*
 * Builds a native ad card by hand from a TTFeedAd and registers it with the ad SDK so it handles
 * clicks. bind stacks several parts into the vertical content layout inside root: a header, the
 * title and description, then either the ad's own media view or up to three downloaded images, any
 * compliance details, and a button. bind calls ready once every image load has finished. Image
 * loads are async jobs in a main-thread scope that the instance owns. destroy sets disposed,
 * cancels that scope and empties root, so late results are dropped.
 */
package com.galtedex.app

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.sdk.openadsdk.TTFeedAd
import com.bytedance.sdk.openadsdk.TTNativeAd
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class GromoreNativeView(
    private val activity: Activity,
    private val ad: TTFeedAd,
    private val draw: Boolean,
    private val listener: TTNativeAd.AdInteractionListener,
) {
    /**
     * With a SupervisorJob, one failing child does not cancel the scope or its other jobs.
     * Main.immediate runs continuations straight away when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.rgb(18, 20, 27))
        setPadding(dp(12), dp(8), dp(12), dp(8))
    }
    val root: FrameLayout = FrameLayout(activity).apply {
        // In draw mode the content fills the parent's height; otherwise it wraps its children.
        addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, if (draw) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT))
    }
    private var disposed = false

    /**
     * Each view gets its own FrameLayout wrapper, so it always lays out full width with wrapped
     * height, whatever params the row passes.
     */
    private fun addContent(view: View, params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) {
        val wrapper = FrameLayout(activity)
        wrapper.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        content.addView(wrapper, params)
    }

    /**
     * Rounds toward zero: 12 dp at density 2.75 is 33.0 px, and 5 dp gives 13.75, which becomes
     * 13.
     */
    private fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    private fun text(value: String, size: Float = 13f) = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(Color.rgb(242, 243, 247))
    }

    /**
     * Only http and https URIs are opened; a null URL or any other scheme returns quietly.
     * runCatching swallows an exception when no activity can handle the intent.
     */
    private fun open(url: String?) {
        val uri = url?.let(Uri::parse)
        if (uri?.scheme !in listOf("https", "http")) return
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
    }

    /**
     * Returns the empty view at once, together with a Deferred that completes after the bitmap is
     * applied. Any failure leaves the bitmap null.
     */
    private fun image(url: String?): Pair<ImageView, kotlinx.coroutines.Deferred<Unit>> {
        val view = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = "广告图片"
        }
        val job = scope.async {
            val bitmap = withContext(Dispatchers.IO) {
                runCatching {
                    // Blank URLs and URLs that are not http or https are rejected before any
                    // connection is opened.
                    if (url.isNullOrBlank() || Uri.parse(url).scheme !in listOf("http", "https")) return@runCatching null
                    val connection = URL(url).openConnection() as HttpURLConnection
                    try {
                        connection.connectTimeout = 3_000
                        connection.readTimeout = 3_000
                        connection.inputStream.use { input ->
                            val output = ByteArrayOutputStream()
                            val buffer = ByteArray(8192)
                            // Reads 8 KB chunks until the stream ends or more than 5,000,000 bytes
                            // have been buffered. ensureActive ends the loop promptly once the
                            // scope is cancelled.
                            while (output.size() <= 5_000_000) {
                                ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                            }
                            // An oversized body gives no image rather than a partly decoded one.
                            if (output.size() > 5_000_000) return@runCatching null
                            val data = output.toByteArray()
                            // This first pass reads only the dimensions and allocates no pixels.
                            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
                            var sample = 1
                            // The sample size doubles until both sides are 1600 or less. For
                            // 4000×3000, a sample of 2 still gives 2000×1500, so the loop settles
                            // on 4, which gives 1000×750.
                            while (bounds.outWidth / sample > 1600 || bounds.outHeight / sample > 1600) sample *= 2
                            BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sample })
                        }
                    } finally { connection.disconnect() }
                }.getOrNull()
            }
            // After destroy the bitmap is not applied to the view.
            if (!disposed) view.setImageBitmap(bitmap)
        }
        return view to job
    }

    /**
     * ready runs on the main thread. When the ad has its own view or no images, the job list is
     * empty and ready runs immediately.
     */
    fun bind(ready: () -> Unit) {
        // An ad whose interactionType is 4 must carry complianceInfo. Otherwise an
        // IllegalArgumentException is thrown before any view is built.
        require(ad.interactionType != 4 || ad.complianceInfo != null) { "Missing download disclosure" }
        val imageJobs = mutableListOf<kotlinx.coroutines.Deferred<Unit>>()
        val clickable = mutableListOf<View>()
        val header = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        ad.adLogo?.let { header.addView(ImageView(activity).apply { setImageBitmap(it) }, LinearLayout.LayoutParams(dp(24), dp(24))) }
        header.addView(text("广告 · ${ad.source.orEmpty()}"), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addContent(header)
        // The title and description join the views that the SDK treats as clickable.
        text(ad.title.orEmpty(), 16f).apply { maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END }.also { addContent(it); clickable += it }
        text(ad.description.orEmpty()).apply { maxLines = 2; ellipsize = android.text.TextUtils.TruncateAt.END }.also { addContent(it); clickable += it }

        val adView = ad.adView
        if (adView != null) {
            (adView.parent as? ViewGroup)?.removeView(adView)
            val mediaFrame = if (draw) FrameLayout(activity) else LandscapeAdMedia(activity)
            mediaFrame.addView(adView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // In draw mode the media takes all remaining height through weight 1; otherwise it
            // uses its own measured height.
            content.addView(mediaFrame, if (draw) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f) else LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            clickable += adView
        } else {
            // At most three images are shown, and they split the row width equally through weight
            // 1.
            val images = ad.imageList.orEmpty().take(3)
            val imageRow = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
            images.forEach { imageInfo ->
                val (view, job) = image(imageInfo.imageUrl)
                imageJobs += job
                imageRow.addView(FrameLayout(activity).apply { addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
                clickable += view
            }
            val mediaFrame = if (draw) FrameLayout(activity) else LandscapeAdMedia(activity)
            mediaFrame.addView(imageRow, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            content.addView(mediaFrame, if (draw) LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f) else LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        ad.complianceInfo?.let { compliance ->
            addContent(text("${compliance.appName.orEmpty()} · ${compliance.appVersion.orEmpty()}\n开发者：${compliance.developerName.orEmpty()}", 11f))
            val linkRow = LinearLayout(activity)
            listOf("隐私" to compliance.privacyUrl, "权限" to compliance.permissionUrl, "功能" to compliance.functionDescUrl, "备案" to compliance.regUrl).forEach { (name, url) ->
                if (!url.isNullOrBlank()) linkRow.addView(text(name, 12f).apply { setPadding(dp(8), dp(5), dp(8), dp(5)); setOnClickListener { open(url) } })
            }
            addContent(linkRow)
            // The raw permission list is shown only when there is no permission URL to link to.
            if (compliance.permissionUrl.isNullOrBlank()) {
                compliance.permissionsMap?.takeIf(Map<*, *>::isNotEmpty)?.values?.joinToString("、")?.let { addContent(text(it, 11f)) }
            }
        }

        // A null or blank button text falls back to the default label.
        val button = Button(activity).apply { text = ad.buttonText?.takeIf(String::isNotBlank) ?: "查看详情" }
        addContent(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
        ad.setActivityForDownloadApp(activity)
        // The ImageViews in clickable are passed separately from the full clickable list. The
        // button is passed on its own in the next list.
        ad.registerViewForInteraction(root, clickable.filterIsInstance<ImageView>(), clickable, listOf(button), null, listener)
        // Waits for every image download before signalling ready, unless destroy has run first.
        scope.launch { imageJobs.awaitAll(); if (!disposed) ready() }
    }

    /**
     * disposed is set before cancelling, so a job that is already finishing skips setImageBitmap.
     * removeAllViews then detaches content from root.
     */
    fun destroy() {
        disposed = true
        scope.cancel()
        root.removeAllViews()
    }
}
