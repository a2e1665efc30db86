/*
 * Draws overlays on a series poster: a score badge at the top-left when the series has a score,
 * and a series label at the bottom-right. Content is a BoxScope extension, so it must be called
 * inside a Box for the align modifiers to work.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class FilmGridPosterOverlay(
    private val series: Series,
) {

    @Composable
    fun BoxScope.Content() {
        // Copied to a local so the null check smart-casts it to non-null, and no badge is drawn
        // when it is null.
        val score = series.score
        if (score != null) {
            ScoreBadge(
                score = score,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp),
            )
        }
        // The first padding sets a 6dp gap from the poster edge outside the rounded background,
        // and the second adds 4dp inside it around the text.
        Text(
            text = seriesBadge(series),
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(6.dp)
                .background(PosterLabelBackground, RoundedCornerShape(5.dp))
                .padding(4.dp),
            color = Color.White,
            fontSize = 10.sp,
        )
    }
}
