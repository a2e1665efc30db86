/*
 * Shows one poster in a constrained box, choosing a width-sized URL and taking its bitmap from the
 * PosterCache stream, or else from a page preview. When the measured slot is wider than the loaded
 * bitmap, it swaps in a wider rendition. The URL keys everything below it, so measured width and
 * remembered state reset whenever the URL changes. PosterPagePreviews is both a fallback source
 * and a place where fully loaded bitmaps are recorded.
 */
package com.galtedex.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PosterImageBoxContent(
    private val originalUrl: String,
    private val large: Boolean,
    private val original: Boolean,
    private val wideMinimum: Int,
    private val shape: RoundedCornerShape,
    private val cache: PosterCache<Bitmap>,
    private val previews: PosterPagePreviews?,
    private val context: Context,
    private val title: String,
    private val fit: Boolean,
    private val overlay: @Composable BoxScope.() -> Unit,
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Max width in pixels from the parent constraints; it only decides which width to request,
        // not whether to upgrade.
        val maxWidth = constraints.maxWidth
        val url = remember(originalUrl, maxWidth, large, original) {
            if (!original) {
                // Example: a 600 px box asks for 960 and a 400 px box for 480, while large always
                // asks for 960.
                val requestWidth = if (large) 960 else if (maxWidth > 480) 960 else 480
                displayPosterUrl(originalUrl, requestWidth)
            } else {
                originalUrl
            }
        }
        // Starting a new keyed group per URL drops the old measured width and the remembered
        // lambdas, so nothing from the previous poster carries over.
        key(url) {
            var measuredWidth by remember { mutableIntStateOf(0) }
            val measure = remember(wideMinimum) {
                { size: IntSize ->
                    measuredWidth = if (size.width >= wideMinimum) size.width else 0
                }
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged(measure)
                    .clip(shape)
                    .background(SurfaceRaised)
                    .border(1.dp, SoftLine, shape),
                contentAlignment = Alignment.Center,
            ) {
                // Seeding collectAsState with peek lets the first composition show an already
                // cached frame instead of starting empty.
                val frame by remember(cache, url) { cache.observe(url) }.collectAsState(cache.peek(url))
                var image = frame.image
                if (image == null) {
                    // Falls back to the page preview only while the cache has no bitmap; it is
                    // remembered per URL so restore is not repeated on every recomposition.
                    val restoredImage = remember(previews, url) {
                        previews?.restore(url)
                    }
                    if (restoredImage != null) {
                        image = restoredImage
                    }
                }
                if (image != null) {
                    val peekedImage = image
                    // Keep a page-level preview of the fully loaded poster.
                    if (previews != null && frame.image != null && !frame.preview) {
                        val recordPeekedPreview = remember(previews, url, peekedImage) {
                            {
                                previews.record(url, peekedImage)
                            }
                        }
                        SideEffect(recordPeekedPreview)
                    }
                    // Original posters request double the slot width, capped at 4096: 1500 gives
                    // 3000, and 2500 gives 4096.
                    val targetWidth = measuredWidth
                        .let { if (original) (it * 2).coerceAtMost(4096) else it }
                    // Switch to a wider rendition when the slot is wider than the loaded bitmap.
                    if (frame.image != null && !frame.preview && targetWidth > peekedImage.width) {
                        image = key(peekedImage, targetWidth) {
                            // The initial value is the cached wide bitmap when there is one,
                            // otherwise the current bitmap, so the poster stays visible while the
                            // producer runs.
                            val upgradedImage by produceState<Bitmap?>(
                                initialValue = cachedWidePoster(peekedImage, targetWidth) ?: peekedImage,
                                producer = remember(context, url, peekedImage, targetWidth) {
                                    widePosterProducer(
                                        context = context,
                                        url = url,
                                        base = peekedImage,
                                        targetWidth = targetWidth,
                                    )
                                },
                            )
                            // A null result keeps showing the current bitmap.
                            upgradedImage ?: peekedImage
                        }
                    }
                    Image(
                        bitmap = image.asImageBitmap(),
                        contentDescription = "$title 海报",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = if (fit) ContentScale.Fit else ContentScale.Crop,
                        filterQuality = FilterQuality.High,
                    )
                } else if (frame.failed) {
                    // The placeholder appears only when there is no bitmap and the frame reports
                    // failure; while loading, the box stays empty apart from its background and
                    // border.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        AppIcon("theater", Modifier.size(22.dp), MutedText)
                        // A blank URL gets the message for a missing poster, and any other failed
                        // URL gets the message for an unavailable one.
                        Text(
                            text = if (url.isBlank()) "暂无海报" else "海报暂不可用",
                            color = MutedText,
                            fontSize = 9.sp,
                        )
                    }
                }
                // The overlay is added last so it sits above the poster or the placeholder in
                // every state.
                overlay()
            }
        }
    }
}
