/*
 * Renders one ranking row as a list item that reports exposure and clicks for an ops placement and
 * opens the series detail when tapped.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class RankingItemContent(
    private val category: String,
    private val type: String,
    private val rows: MutableState<List<Series>>,
    private val detail: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Reads the current list on every composition, so index must be within rows.value.
        val row = rows.value[index]
        // The placement joins category and type: category hot and type week give ranking_hot_week.
        val placement = "ranking_${category}_$type"
        Box(
            modifier = Modifier.opsExposure(placement, row),
            contentAlignment = Alignment.TopStart
        ) {
            // The keys are placement, row and detail, so the lambda is rebuilt only when one of
            // them changes. It records the click before it opens the detail.
            val select = remember(placement, row, detail) {
                {
                    OpsPlacement.click(placement, row)
                    detail(row.id)
                }
            }
            // The rank shown is one-based, so index 0 shows rank 1.
            RankedSeriesCard(
                series = row,
                rank = index + 1,
                onSelect = select
            )
        }
    }
}
