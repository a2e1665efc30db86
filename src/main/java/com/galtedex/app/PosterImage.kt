package com.galtedex.app

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * A poster from the shared poster cache, sized by [ratio] (width / height), with [content] drawn
 * over it. Inside a PosterPageSession the page's previews fill in while a poster loads.
 */
@Composable
fun PosterImage(
    url: String,
    modifier: Modifier = Modifier,
    contentDescription: String,
    ratio: Float = PortraitPosterRatio,
    roundedCorner: Boolean = false,
    content: @Composable BoxScope.() -> Unit = {},
) {
    val context = LocalContext.current
    val cache = remember(context) { posterCache(context) }
    val previews = LocalPagePosters.current
    val shape = RoundedCornerShape(if (roundedCorner) 14.dp else 8.dp)
    BoxWithConstraints(modifier.aspectRatio(ratio)) {
        // Widths from 480px up may load a wider rendition than the 480px decode.
        val box = PosterImageBoxContent(url, false, false, 480, shape, cache, previews, context, contentDescription, false, content)
        with(box) { invoke() }
    }
}
