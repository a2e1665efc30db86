/*
 * Draws a series' year as a small white label in the bottom-start corner of a poster box, meant to
 * be passed where a BoxScope overlay is expected.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SeriesCardLabelContent(
    private val series: Series,
) {
    @Composable
    operator fun BoxScope.invoke() {
        // A series without a year adds nothing to the box.
        series.year?.let {
            Text(
                it.toString(),
                color = Color.White,
                fontSize = 11.sp,
                modifier = Modifier.align(Alignment.BottomStart).background(PosterLabelBackground).padding(5.dp)
            )
        }
    }
}
