/*
 * Draws one row of a grid of episode cells inside a lazy list, where the index picks a row of
 * episodes that has already been split into chunks. Each cell is a square checkbox. Its state
 * comes from two sets: the ids already added, which stay locked, and the shared selected set,
 * which tapping changes. Short rows are padded with spacers so their cells match the width of full
 * rows of columns cells.
 */
package com.galtedex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each inner list of items is one row and should hold at most columns episodes; a larger row makes
 * the spacer count negative, so repeat adds nothing.
 */
private class ItemContent(
    private val items: List<List<Episode>>,
    private val columns: Int,
    private val existing: Set<String>,
    private val selected: MutableState<Set<String>>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws.
        val rowEpisodes = items[index]
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            rowEpisodes.forEach { episode ->
                val added = episode.id in existing
                // When an id is in both sets, the cell is drawn as added and not as checked, so a
                // leftover selection is never highlighted.
                val checked = episode.id in selected.value && !added
                // Added or unplayable cells ignore taps, so an id already in the selected set is
                // never removed through them.
                val enabled = !added && episode.playable
                val background = when {
                    checked -> coral.copy(alpha = 0.16f)
                    else -> surfaceRaised
                }
                val border = if (checked) coral else softLine
                // The toggle assigns a new set to selected.value instead of changing the old one,
                // so readers of the state recompose. Adding an id that is already present leaves
                // the set as it is.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(9.dp))
                        .background(background)
                        .border(1.dp, border, RoundedCornerShape(9.dp))
                        .semantics(mergeDescendants = false) {
                            // The description always uses the episode number, even when the
                            // visible label shows something else.
                            contentDescription = "下载第 ${episode.number} 集"
                        }
                        .toggleable(
                            value = checked,
                            enabled = enabled,
                            role = Role.Checkbox,
                            onValueChange = {
                                selected.value = if (it) selected.value + episode.id else selected.value - episode.id
                            }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = when {
                            added -> "已加入"
                            // Added takes priority, then this title check; every other cell shows
                            // its number.
                            episode.title == "正片" -> "正片"
                            else -> episode.number.toString()
                        },
                        color = when {
                            // Checked wins, then open playable cells; added or unplayable cells
                            // share the muted colour.
                            checked -> darkText
                            episode.playable && !added -> textSecondary
                            else -> mutedText
                        },
                        fontSize = 11.sp,
                        fontWeight = if (checked) FontWeight.Bold else FontWeight.Normal
                    )
                }
            }
            // Pad a short last row so cells keep the same width
            repeat(columns - rowEpisodes.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
