/*
 * Draws a series header row with a cover poster on the left and a bold title of at most two lines
 * on the right, taking both values from the loaded series when present and otherwise from the seed
 * origin.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun WatchTitleRow(information: Series?, seed: MediaOrigin?) {
    Row(verticalAlignment = Alignment.Top) {
        // Falls back field by field to the seed, then to an empty string when both sources are
        // null.
        val coverUrl = information?.coverUrl ?: seed?.cover.orEmpty()
        val title = information?.title ?: seed?.title.orEmpty()
        OriginalPosterAction(coverUrl, title) { OriginalPosterContent(coverUrl, title, it) }
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the title whatever width remains after the poster and 14dp spacer.
        Text(
            title,
            modifier = Modifier.weight(1f).padding(top = 4.dp).mediaElement("title"),
            color = DarkText,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
        )
    }
}
