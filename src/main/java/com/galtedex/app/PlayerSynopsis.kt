/*
 * Builds the player's header. A title is shared with a poster action. For a known series it adds a
 * row of tag chips with a badge, and a synopsis collapsed to two lines with an expand toggle. Two
 * caller-owned MutableState flags drive the synopsis: the expanded flag sets the line limit, and
 * the overflow flag is written from text layout while collapsed. The toggle therefore appears only
 * when collapsed text is clipped or the text is already expanded.
 */
package com.galtedex.app

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PlayerSynopsis(
    private val series: Series?,
    private val target: PlayTarget,
    private val synopsisExpanded: MutableState<Boolean>,
    private val synopsisOverflow: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.animateContentSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Sources are tried in order, so a series title wins over offline metadata, which wins
            // over the local name; the cover URL uses the same series-then-offline order.
            val titleText = series?.title ?: target.offline?.metadata?.displayTitle ?: target.local?.name ?: ""
            val coverUrl = series?.coverUrl ?: target.offline?.metadata?.coverUrl ?: ""
            OriginalPosterAction(coverUrl, titleText) { modifier ->
                PlayerTitle(titleText).invoke(modifier)
            }
            // Without a series only the title block is shown, so the tags, badge, synopsis and
            // toggle are all skipped.
            if (series != null) {
                Row(Modifier.padding(top = 9.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A blank genres string and a null year are dropped, so the row holds zero,
                    // one or two chips before the badge; for example, blank genres with year 2020
                    // yields one chip, "2020".
                    listOfNotNull(series.genres.takeIf(String::isNotBlank), series.year?.toString()).forEach { tag ->
                        Text(
                            tag,
                            Modifier.widthIn(max = 180.dp).background(surfaceRaised, RoundedCornerShape(6.dp)).border(1.dp, softLine, RoundedCornerShape(6.dp)).padding(horizontal = 7.dp, vertical = 3.dp),
                            textSecondary,
                            10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    Text(seriesBadge(series), color = mutedText, fontSize = 10.sp)
                }
                // Overflow is recorded only from the collapsed two-line layout, so the unlimited
                // expanded layout never clears it. The remember keys keep one lambda instance
                // across recompositions.
                Text(
                    series.synopsis?.takeIf(String::isNotBlank) ?: "暂无简介",
                    Modifier.padding(top = 9.dp)
                        .semantics { contentDescription = "影片简介内容" },
                    mutedText,
                    10.5.sp,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = if (synopsisExpanded.value) Int.MAX_VALUE else 2,
                    onTextLayout = remember(synopsisExpanded, synopsisOverflow) {
                        { result: TextLayoutResult ->
                            if (!synopsisExpanded.value) synopsisOverflow.value = result.hasVisualOverflow
                        }
                    },
                )
                val expanded = synopsisExpanded.value
                // A synopsis that fits in two lines never gets a toggle, while an expanded one
                // always does, so it can be collapsed again.
                if (expanded || synopsisOverflow.value) {
                    // The click flips the shared expanded flag, which changes maxLines above on
                    // the next composition.
                    SynopsisToggle(expanded, remember(synopsisExpanded) { { synopsisExpanded.value = !synopsisExpanded.value } })
                }
            }
        }
    }
}
