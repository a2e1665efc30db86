/*
 * Draws one row of a ranked series list inside a lazy list, given the item scope and an index.
 * Each entry pairs a zero-based rank with a Series, and the row shows the rank, the title and,
 * when present, the heat value. On a tap, the row hands the series, the store, the api, the
 * keyboard, focus and the shared mutable search states to searchSeriesClick, which builds the
 * click handler.
 */
package com.galtedex.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class SearchSeriesContent(
    private val items: List<IndexedValue<Series>>,
    private val query: MutableState<String>,
    private val store: LocalStore,
    private val api: YueApi,
    private val submitted: MutableState<String?>,
    private val keyboard: SoftwareKeyboardController?,
    private val focus: FocusManager,
    private val pendingSearch: MutableState<String>,
    private val recentVersion: MutableIntState,
    private val reload: MutableIntState,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The rank comes from the IndexedValue rather than from the index used to look the entry
        // up.
        val (rank, item) = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = searchSeriesClick(item, store, api, keyboard, focus, query, pendingSearch, recentVersion, submitted, reload)).padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The rank is shown one-based, so the entry with rank 0 displays 1 and gets its colour
            // from rankColor(1).
            Text(
                text = "${rank + 1}",
                modifier = Modifier.width(20.dp),
                color = rankColor(rank + 1),
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
            )
            // weight(1f) gives the title the width the rank and heat leave over, and the title is
            // cut to one ellipsized line.
            Text(item.title, modifier = Modifier.weight(1f), color = DarkText, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // When heat is null, no heat text is drawn.
            item.heat?.let {
                Text("$it", color = TextSecondary, fontSize = 11.sp)
            }
        }
    }
}
