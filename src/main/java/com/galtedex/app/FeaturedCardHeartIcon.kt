/*
 * Draws a 21 dp heart icon, coral when favorite is true and white otherwise.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class FeaturedCardHeartIcon(private val favorite: Boolean) {
    @Composable
    operator fun invoke() {
        AppIcon(
            name = "heart",
            modifier = Modifier.size(21.dp),
            tint = if (favorite) coral else Color.White
        )
    }
}
