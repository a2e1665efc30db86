/*
 * Shows a poster at a fixed 86dp width with rounded corners, using the title as its content
 * description; the caller's modifier is applied after the width.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class WatchPosterContent(
    private val url: String,
    private val title: String,
) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        PosterImage(url = url, contentDescription = title, modifier = Modifier.width(86.dp).then(modifier), roundedCorner = true)
    }
}
