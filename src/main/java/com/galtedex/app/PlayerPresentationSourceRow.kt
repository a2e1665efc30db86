/*
 * Draws one row of selectable source chips inside a lazy list. The index picks a group of sources
 * from items, and each source in that group becomes a chip. Each chip's click action is built once
 * and reused until the source, series or callback changes.
 */
package com.galtedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

class PlayerPresentationSourceRow(
    private val items: List<List<VideoSource>>,
    private val sources: List<VideoSource>,
    private val selectedSourceId: String,
    private val cast: CastState,
    private val series: Series,
    private val selectSource: (String) -> Unit,
    private val sheetState: MutableState<String?>,
    private val controlsState: MutableState<Boolean>,
    private val interactionState: MutableIntState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or the lookup throws.
        val row = items[index]
        // Chips sit 12 dp apart and align on their top edges, so chips of different heights stay
        // level at the top.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            row.forEach { source ->
                val label = videoSourceLabel(source, sources)
                val selected = source.seriesId == selectedSourceId
                // Source switching is locked while casting is busy or a device is connected.
                val enabled = !cast.busy && cast.device == null
                // The three state holders are not remember keys, so swapping only those reuses the
                // earlier action.
                val onClick = remember(source, series, selectSource) {
                    SourceSelectAction(
                        source,
                        series,
                        selectSource,
                        sheetState,
                        controlsState,
                        interactionState
                    )
                }
                PrototypeChip(
                    label = label,
                    selected = selected,
                    enabled = enabled,
                    onClick = onClick
                )
            }
        }
    }
}
