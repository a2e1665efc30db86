package com.galtedex.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope

private suspend fun ProduceStateScope<Bitmap?>.loadWidePoster(
    context: Context,
    url: String,
    source: Bitmap,
    width: Int,
) {
    // The state keeps its earlier value until widePoster returns its result.
    value = widePoster(context, url, source, width)
}

/**
 * The producer behind a poster's wider rendition: it starts from [base] and switches to the wider
 * bitmap once decoded.
 */
internal fun widePosterProducer(
    context: Context,
    url: String,
    base: Bitmap,
    targetWidth: Int,
): suspend ProduceStateScope<Bitmap?>.() -> Unit = { loadWidePoster(context, url, base, targetWidth) }
