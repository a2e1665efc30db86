/*
 * Draws a title in extra-bold 18sp text, capped at two lines with an ellipsis. The caller's
 * modifier is chained after the "title" media element, so PlayerSynopsis can attach the modifier
 * supplied by its poster action.
 */
package com.galtedex.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

internal class PlayerTitle(
    private val title: String,
) {
    @Composable
    operator fun invoke(viewOriginal: Modifier) {
        Text(title, Modifier.mediaElement("title").then(viewOriginal), darkText, 18.sp, fontWeight = FontWeight.ExtraBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
    }
}
