package com.galtedex.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope

private suspend fun ProduceStateScope<Bitmap?>.loadWidePoster(
    context: Context,
    url: String?,
    source: Bitmap?,
    width: Int,
) {
    // The state keeps its earlier value until widePoster returns its result.
    value = widePoster(context, url, source, width)
}
